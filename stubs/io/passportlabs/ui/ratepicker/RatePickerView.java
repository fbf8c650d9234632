// Stand-in for the app maker's rate picker library (io.passportlabs.ui.ratepicker, not public):
// RatePickerView, a small view ("-", the chosen duration with its fee and end time, "+") that
// steps through the durations a rate allows and reports each increment to its listener.
package io.passportlabs.ui.ratepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.text.NumberFormat;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * The durations come from the rate: the blocks of its chains, taken in order, each add their
 * duration and cost (a chain's cost capped at its max fare), and the last block of the last chain
 * repeats up to the rate's max duration; each shortcut adds its duration at its own fee (and names
 * the increment). Durations under the min or over the max duration are left out.
 *
 * <p>The listener hears onConfirmed once a rate state is taken, then (the listener it has by then)
 * the increment the picker starts on; for every step the user takes,
 * onIncrementChanged (and onShortcutSelected on a shortcut's duration), onIncrementStarted at the
 * shortest duration, onIncrementEnded at the longest, and onDismissed when stepping back from the
 * longest. setDuration and setLoaded(true) report the increment they settle on; setRateFromShortcut
 * moves without reporting, as its caller has already applied the shortcut.
 */
public class RatePickerView extends LinearLayout {
  private static final String TAG = "RatePickerView";

  private final Button shorter;
  private final Button longer;
  private final TextView label;
  private RatePickerListener listener;
  private LogLevel logLevel = LogLevel.NONE;
  private RatePickerRate rate;
  private List<Step> steps = Collections.emptyList();
  private int index;

  public RatePickerView(Context context) {
    this(context, null);
  }

  public RatePickerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(HORIZONTAL);
    setGravity(Gravity.CENTER_VERTICAL);
    shorter = new Button(context);
    shorter.setText("\u2212");
    shorter.setContentDescription("Shorter");
    label = new TextView(context);
    label.setGravity(Gravity.CENTER);
    longer = new Button(context);
    longer.setText("+");
    longer.setContentDescription("Longer");
    addView(shorter);
    addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    addView(longer);
    shorter.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        step(-1);
      }
    });
    longer.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        step(1);
      }
    });
    setButtonsEnabled(false);
  }

  public void setListener(RatePickerListener listener) {
    this.listener = listener;
  }

  public LogLevel getLogLevel() {
    return logLevel;
  }

  public void setLogLevel(LogLevel logLevel) {
    this.logLevel = logLevel;
  }

  /** Takes the rate; a rate that allows no duration is refused with IllegalArgumentException. */
  public void setRateState(RateState state) {
    List<Step> built = buildSteps(state.getRate());
    if (built.isEmpty()) {
      throw new IllegalArgumentException("The rate allows no duration");
    }
    rate = state.getRate();
    steps = built;
    index = state.getSelectedDuration() == null ? 0 : indexFor(state.getSelectedDuration());
    setButtonsEnabled(true);
    showStep();
    if (listener != null) {
      listener.onConfirmed();
    }
    report(index);
  }

  /** Moves to the shortcut's duration without reporting it. */
  public void setRateFromShortcut(RatePickerRate.Shortcut shortcut) {
    if (!steps.isEmpty() && shortcut.getDuration() != null) {
      index = indexFor(shortcut.getDuration());
      showStep();
    }
  }

  /** Moves to the shortest duration of at least these minutes (else the longest) and reports it. */
  public void setDuration(long minutes) {
    if (!steps.isEmpty()) {
      int previous = index;
      index = indexFor(minutes);
      showStep();
      report(previous);
    }
  }

  /** A loaded picker takes steps and reports the increment it shows; an unloaded one is greyed. */
  public void setLoaded(boolean loaded) {
    setButtonsEnabled(loaded && !steps.isEmpty());
    if (loaded && !steps.isEmpty()) {
      report(index);
    }
  }

  /** Fades the picker in. */
  public void animateIn() {
    setAlpha(0f);
    animate().alpha(1f).setDuration(300).start();
  }

  private void step(int delta) {
    if (steps.isEmpty()) {
      return;
    }
    int target = index + delta;
    if (target < 0 || target >= steps.size()) {
      // Pushing past either end reports that end again.
      if (listener != null && target < 0) {
        listener.onIncrementStarted(increment());
      } else if (listener != null) {
        listener.onIncrementEnded(increment());
      }
      return;
    }
    int previous = index;
    index = target;
    showStep();
    report(previous);
  }

  private Increment increment() {
    Step step = steps.get(index);
    return new Increment(step.minutes, step.fee,
        step.shortcut == null || step.shortcut.getName() == null ? "" : step.shortcut.getName());
  }

  private void report(int previous) {
    Step step = steps.get(index);
    Increment increment = increment();
    if (logLevel == LogLevel.VERBOSE) {
      Log.v(TAG, "Increment " + increment);
    }
    if (listener == null) {
      return;
    }
    listener.onIncrementChanged(increment);
    if (step.shortcut != null) {
      listener.onShortcutSelected(step.shortcut);
    }
    if (index == 0) {
      listener.onIncrementStarted(increment);
    }
    if (index == steps.size() - 1) {
      listener.onIncrementEnded(increment);
    } else if (previous == steps.size() - 1) {
      listener.onDismissed();
    }
  }

  private int indexFor(long minutes) {
    for (int i = 0; i < steps.size(); i++) {
      if (steps.get(i).minutes >= minutes) {
        return i;
      }
    }
    return steps.size() - 1;
  }

  private void setButtonsEnabled(boolean enabled) {
    shorter.setEnabled(enabled);
    longer.setEnabled(enabled);
  }

  private void showStep() {
    Step step = steps.get(index);
    String text = formatDuration(step.minutes) + " \u00b7 " + formatFee(step.fee);
    String end = formatEnd(step.minutes);
    label.setText(end == null ? text : text + "\n" + "until " + end);
  }

  private static String formatDuration(long minutes) {
    if (minutes < 60) {
      return minutes + " min";
    }
    return minutes % 60 == 0 ? minutes / 60 + " h" : minutes / 60 + " h " + minutes % 60 + " min";
  }

  private String formatFee(float fee) {
    try {
      NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
      format.setCurrency(Currency.getInstance(rate.getCurrency()));
      return format.format(fee);
    } catch (RuntimeException unknownCurrency) {
      return String.format(Locale.getDefault(), "%.2f", fee);
    }
  }

  /** The end time of a session of these minutes bought now, in the zone's time, or null. */
  private String formatEnd(long minutes) {
    try {
      OffsetDateTime end = OffsetDateTime.parse(rate.getCreatedAt()).plusMinutes(minutes);
      return DateTimeFormatter.ofPattern("HH:mm").format(rate.getTimezone() == null
          ? end : end.atZoneSameInstant(ZoneId.of(rate.getTimezone())));
    } catch (RuntimeException unreadable) {
      return null;
    }
  }

  private static List<Step> buildSteps(RatePickerRate rate) {
    TreeMap<Long, Step> steps = new TreeMap<>();
    List<RatePickerRate.BlockChain> chains =
        rate.getBlockChains() == null ? Collections.<RatePickerRate.BlockChain>emptyList() : rate.getBlockChains();
    Long max = rate.getMaxDuration();
    long total = 0;
    float fee = 0f;
    for (int c = 0; c < chains.size(); c++) {
      RatePickerRate.BlockChain chain = chains.get(c);
      List<RatePickerRate.Block> blocks = new ArrayList<>();
      for (RatePickerRate.Block block : chain.getBlocks()) {
        if (block.getDuration() != null && block.getDuration() > 0) {
          blocks.add(block);
        }
      }
      boolean repeatLast = c == chains.size() - 1 && max != null && !blocks.isEmpty();
      float chainFee = 0f;
      float chargedInChain = 0f;
      for (int i = 0; i < blocks.size() || repeatLast; i++) {
        RatePickerRate.Block block = blocks.get(Math.min(i, blocks.size() - 1));
        total += block.getDuration();
        if (max != null && total > max) {
          break;
        }
        chainFee += block.getCost() == null ? 0f : block.getCost();
        chargedInChain = chain.getMaxFare() == null ? chainFee : Math.min(chainFee, chain.getMaxFare());
        steps.put(total, new Step(total, fee + chargedInChain, null));
      }
      fee += chargedInChain;
    }
    if (rate.getShortcuts() != null) {
      for (RatePickerRate.Shortcut shortcut : rate.getShortcuts()) {
        Long minutes = shortcut.getDuration();
        if (minutes != null && minutes > 0) {
          Step same = steps.get(minutes);
          float shortcutFee = shortcut.getParkingFee() != null ? shortcut.getParkingFee()
              : same != null ? same.fee : 0f;
          steps.put(minutes, new Step(minutes, shortcutFee, shortcut));
        }
      }
    }
    List<Step> allowed = new ArrayList<>();
    for (Step step : steps.values()) {
      if ((rate.getMinDuration() == null || step.minutes >= rate.getMinDuration())
          && (max == null || step.minutes <= max)) {
        allowed.add(step);
      }
    }
    return allowed;
  }

  private static final class Step {
    final long minutes;
    final float fee;
    final RatePickerRate.Shortcut shortcut;

    Step(long minutes, float fee, RatePickerRate.Shortcut shortcut) {
      this.minutes = minutes;
      this.fee = fee;
      this.shortcut = shortcut;
    }
  }

  /** What the picker reports; every method does nothing unless overridden. */
  public interface RatePickerListener {
    default void onShortcutSelected(RatePickerRate.Shortcut shortcut) {
    }

    default void onConfirmed() {
    }

    default void onIncrementChanged(Increment increment) {
    }

    default void onIncrementStarted(Increment increment) {
    }

    default void onIncrementEnded(Increment increment) {
    }

    default void onDismissed() {
    }
  }
}
