/*
 * Serves as one of three callbacks, picked by how it is invoked: with a canvas it draws a Path
 * with a Paint, and with one argument it either opens MainActivity from a LabActivity (kind 1) or
 * moves a tool to its next status on a ToolPlanActivity. The activity and second fields change
 * type with that role, so the constructor arguments must match the kind and the call, or a cast
 * fails.
 */
package app.export;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.LinearLayout;

import app.report.ToolEntry;

import dev.zalmetro.LabActivity;
import dev.zalmetro.MainActivity;
import dev.zalmetro.ToolPlanActivity;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function1;

import report.ReportBuilder;

import java.util.List;

/**
 * Click and draw callback. Kind 1 returns from the lab to the main screen; any other
 * kind cycles a tool's status on the tool plan. As a drawer it paints a path
 * (activity) with a paint (second).
 */
public final class ActionHandler implements Function2<Canvas, Object, Object>, Function1<Object, Object> {
  public final int kind;
  /**
   * Holds a Path, a LabActivity or a ToolPlanActivity; second holds the matching Paint,
   * LinearLayout or ToolEntry.
   */
  public final Object activity;
  public final Object second;

  public ActionHandler(Object activity, Object second, int kind) {
    this.kind = kind;
    this.activity = activity;
    this.second = second;
  }

  @Override
  public Object invoke(Canvas canvas, Object arg) {
    canvas.drawPath((Path) activity, (Paint) second);
    return kotlin.Unit.INSTANCE;
  }

  @Override
  public Object invoke(Object arg) {
    switch (kind) {
      case 1:
        {
          Intent intent =
              new Intent(((LinearLayout) second).getContext(), MainActivity.class)
                  .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
          ((LabActivity) activity).startActivity(intent);
          return kotlin.Unit.INSTANCE;
        }
      default:
        {
          ToolPlanActivity planActivity = (ToolPlanActivity) activity;
          List statuses = planActivity.statuses;
          String toolId = ((ToolEntry) second).id;
          kotlin.Pair saved = ReportBuilder.loadToolPlan().get(toolId);
          // A tool with no saved entry is looked up as "untested", and a status not found in the
          // list counts as index 0, so the next pick is entry 1.
          int index = statuses.indexOf((saved == null ? new kotlin.Pair("untested", "") : saved).getFirst());
          if (index < 0) {
            index = 0;
          }
          // The modulo below needs a non-empty statuses list; with 3 statuses and the saved one at
          // index 2, index becomes 3 and 3 % 3 selects entry 0.
          index++;
          // Advance to the next status in the cycle, wrapping around.
          String next = (String) statuses.get(index % planActivity.statuses.size());
          // Returning to "untested" deletes the stored entry rather than writing one.
          if (kotlin.jvm.internal.Intrinsics.areEqual(next, "untested")) {
            InputTraceRecorder.appContext.getSharedPreferences("toolplan", Context.MODE_PRIVATE).edit()
                .remove("t_".concat(toolId)).apply();
          } else {
            InputTraceRecorder.appContext.getSharedPreferences("toolplan", Context.MODE_PRIVATE).edit()
                .putString("t_".concat(toolId), next.concat("|set by hand")).apply();
          }
          // apply() updates the in-memory preferences before returning, so the plan is redrawn
          // with the new value.
          planActivity.renderPlan();
          return kotlin.Unit.INSTANCE;
        }
    }
  }
}
