/*
 * Static helpers wrap single platform calls: building ad-selection, impression-report and
 * custom-audience requests, casting or invoking a frame-metrics listener, building touch-delegate
 * info, and setting the MIME types an editor accepts; none of them keeps state.
 */
package androidx.core.view.autofill;

import android.adservices.adselection.AdSelectionConfig;
import android.adservices.adselection.ReportImpressionRequest;
import android.adservices.customaudience.JoinCustomAudienceRequest;
import android.view.FrameMetrics;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.util.Map;

// Outlined calls into newer platform APIs, kept apart so callers can verify on older API levels.
public final class AutofillIdCompat$$ExternalSyntheticApiModelOutline0 {
    public static AdSelectionConfig.Builder m() {
        return new AdSelectionConfig.Builder();
    }

    /**
     * Hands both arguments unchanged to the constructor.
     */
    public static ReportImpressionRequest m(long adSelectionId, AdSelectionConfig adSelectionConfig) {
        return new ReportImpressionRequest(adSelectionId, adSelectionConfig);
    }

    public static JoinCustomAudienceRequest.Builder m_2() {
        return new JoinCustomAudienceRequest.Builder();
    }

    /**
     * Only casts, so any other object type throws ClassCastException, while null passes through as
     * null.
     */
    public static Window.OnFrameMetricsAvailableListener m(Object obj) {
        return (Window.OnFrameMetricsAvailableListener) obj;
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static void m_3() {
    }

    /**
     * Forwards all three arguments in the same order; a null listener throws NullPointerException.
     */
    public static void m(Window.OnFrameMetricsAvailableListener listener, Window window, FrameMetrics frameMetrics, int dropCountSinceLastInvocation) {
        listener.onFrameMetricsAvailable(window, frameMetrics, dropCountSinceLastInvocation);
    }

    /**
     * Assigns the caller's array reference itself, so later changes to that array are seen through
     * the editor.
     */
    public static void m(EditorInfo editorInfo, String[] contentMimeTypes) {
        editorInfo.contentMimeTypes = contentMimeTypes;
    }
}
