/*
 * Epoxy model that shows the view_loading layout with the base holder and carries no data of its
 * own. Optional bound, unbound and visibility listeners count only by presence in equals and
 * hashCode. The bind hooks check that the model was not modified after it was added to a
 * controller.
 */
package io.parking.core.ui.base;

import com.airbnb.epoxy.EpoxyController;
import com.airbnb.epoxy.EpoxyViewHolder;
import com.airbnb.epoxy.GeneratedModel;
import com.airbnb.epoxy.OnModelBoundListener;
import com.airbnb.epoxy.OnModelUnboundListener;
import com.airbnb.epoxy.OnModelVisibilityStateChangedListener;
import com.airbnb.epoxy.OnModelVisibilityChangedListener;

public class LoadingModel extends BaseEpoxyModel implements GeneratedModel<BaseEpoxyModel.Holder>, LoadingModelBuilder {
  private OnModelBoundListener<LoadingModel, BaseEpoxyModel.Holder> modelBoundListener;
  private OnModelUnboundListener<LoadingModel, BaseEpoxyModel.Holder> modelUnboundListener;
  private OnModelVisibilityStateChangedListener<LoadingModel, BaseEpoxyModel.Holder> visibilityStateChangedListener;
  private OnModelVisibilityChangedListener<LoadingModel, BaseEpoxyModel.Holder> visibilityChangedListener;

  public LoadingModel() {
    super();
  }

  @Override
  protected BaseEpoxyModel.Holder createNewHolder() {
    return new BaseEpoxyModel.Holder();
  }

  @Override
  public void handlePostBind(BaseEpoxyModel.Holder holder, int position) {
    // Runs after binding: the listener gets the bound holder first, and then the check catches any
    // change that bind or the listener made to the model.
    if (modelBoundListener != null) {
      modelBoundListener.onModelBound(this, holder, position);
    }
    validateStateHasNotChangedSinceAdded("The model was changed during the bind call.", position);
  }

  @Override
  public void handlePreBind(EpoxyViewHolder viewHolder, BaseEpoxyModel.Holder holder,
                            int position) {
    // Compares the model's current state with the state captured when it was added, and throws if
    // they differ.
    validateStateHasNotChangedSinceAdded("The model was changed between being added to the controller and being bound.", position);
  }

  @Override
  public LoadingModel id(long id) {
    // Returns LoadingModel instead of the base type, so chained builder calls keep the concrete
    // type.
    super.id(id);
    return this;
  }

  @Override
  public LoadingModel id(CharSequence key) {
    super.id(key);
    return this;
  }

  @Override
  public void unbind(BaseEpoxyModel.Holder holder) {
    // The base unbind runs before the listener, so the listener sees a holder that is already
    // unbound.
    super.unbind(holder);
    if (modelUnboundListener != null) {
      modelUnboundListener.onModelUnbound(this, holder);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof LoadingModel)) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    LoadingModel that = (LoadingModel) o;
    // Only null versus non-null is compared, so models with different listener instances are
    // equal, and replacing a listener alone does not count as a change.
    if ((modelBoundListener == null) != (that.modelBoundListener == null)) {
      return false;
    }
    if ((modelUnboundListener == null) != (that.modelUnboundListener == null)) {
      return false;
    }
    if ((visibilityChangedListener == null) != (that.visibilityChangedListener == null)) {
      return false;
    }
    if ((visibilityStateChangedListener == null)
        != (that.visibilityStateChangedListener == null)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // Matches equals: each listener adds 1 or 0. For example, with only a bound listener and base
    // hash h, the result is (31*h+1)*31*31*31.
    result = 31 * result + (modelBoundListener != null ? 1 : 0);
    result = 31 * result + (modelUnboundListener != null ? 1 : 0);
    result = 31 * result + (visibilityChangedListener != null ? 1 : 0);
    result = 31 * result + (visibilityStateChangedListener != null ? 1 : 0);
    return result;
  }

  @Override
  public void addTo(EpoxyController controller) {
    super.addTo(controller);
    addWithDebugValidation(controller);
  }

  @Override
  public String toString() {
    return "LoadingModel_{}" + super.toString();
  }

  @Override
  protected int getDefaultLayout() {
    // Layout used for this model when no other layout is set on it.
    return com.passportparking.mobile.buffaloroam.R.layout.view_loading;
  }
}
