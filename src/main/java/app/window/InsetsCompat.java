/*
 * Each static helper wraps one framework call for accessibility collection metadata, window insets
 * or system bar appearance.
 */
package app.window;

import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Helpers for framework calls on accessibility collection info, window insets
 * and view callbacks.
 */
public abstract class InsetsCompat {

  /**
   * Describes a single-column list of rowCount rows, flagged as not hierarchical.
   */
  public static AccessibilityNodeInfo.CollectionInfo collectionInfoForRows(final int rowCount) {
    return new AccessibilityNodeInfo.CollectionInfo(rowCount, 1, false);
  }

  public static AccessibilityNodeInfo.CollectionInfo collectionInfoForColumns(final int columnCount) {
    return new AccessibilityNodeInfo.CollectionInfo(1, columnCount, false);
  }

  public static AccessibilityNodeInfo.CollectionItemInfo collectionItemInfoForRow(
      final int rowIndex, final boolean selected) {
    // The item sits in column 0 at rowIndex, spans one row and one column, and is no heading.
    return new AccessibilityNodeInfo.CollectionItemInfo(rowIndex, 1, 0, 1, false, selected);
  }

  /**
   * Mirrors the row version: the item is in row 0 at columnIndex, spans one row and one column,
   * and is no heading.
   */
  public static AccessibilityNodeInfo.CollectionItemInfo collectionItemInfoForColumn(
      final int columnIndex, final boolean selected) {
    return new AccessibilityNodeInfo.CollectionItemInfo(0, 1, columnIndex, 1, false, selected);
  }

  public static void clearInsetsAnimationCallback(final android.view.View view) {
    // Passing null removes any insets animation callback on the view.
    view.setWindowInsetsAnimationCallback(null);
  }

  public static void setBuilderInsets(
      final WindowInsets.Builder builder,
      final int type,
      final android.graphics.Insets insets) {
    builder.setInsets(type, insets);
  }

  public static void setStatusBarsLight(final WindowInsetsController controller) {
    // The mask and the value are the same flag, so only the light-status-bar bit changes, and it
    // is turned on. Other appearance bits stay untouched.
    controller.setSystemBarsAppearance(
        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
  }
}
