/*
 * Declares the chaining id setters of LoadingModel, taking either a number or a text key.
 */
package io.parking.core.ui.base;

/**
 * Builder interface of {@link LoadingModel}, in the shape Epoxy generates for its models.
 */
public interface LoadingModelBuilder {
  LoadingModelBuilder id(long id);

  LoadingModelBuilder id(CharSequence key);
}
