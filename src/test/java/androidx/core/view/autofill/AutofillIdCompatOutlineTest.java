/*
 * Runs, under Robolectric, the static helpers of
 * AutofillIdCompat$$ExternalSyntheticApiModelOutline0 and checks what each call yields: non-null
 * results, a TouchDelegateInfo with one region, a listener that receives the dropped count, an
 * EditorInfo that keeps the given MIME type array, and a ClassCastException for an argument of the
 * wrong type.
 */
package androidx.core.view.autofill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.graphics.Region;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutofillIdCompatOutlineTest {
    @Test
    public void outlinesReachThePlatformApis() {
        assertNotNull(AutofillIdCompat$$ExternalSyntheticApiModelOutline0.m());
        assertNotNull(AutofillIdCompat$$ExternalSyntheticApiModelOutline0.m_2());
        AccessibilityNodeInfo.TouchDelegateInfo info = AutofillIdCompat$$ExternalSyntheticApiModelOutline0.m(Collections.singletonMap(new Region(0, 0, 10, 10), new View(RuntimeEnvironment.getApplication())));
        assertEquals(1, info.getRegionCount());

        // A one-element array lets the lambda add to the count, since a lambda cannot assign a
        // captured local variable.
        int[] calls = {0};
        Window.OnFrameMetricsAvailableListener listener = (window, metrics, dropped) -> calls[0] += dropped;
        // Typed as Object so the next line picks the overload that takes an Object; the second
        // test passes a String through that same overload.
        Object asObject = listener;
        // The dropped count 3 must reach the listener, taking calls[0] from 0 to 3.
        AutofillIdCompat$$ExternalSyntheticApiModelOutline0.m(AutofillIdCompat$$ExternalSyntheticApiModelOutline0.m(asObject), null, null, 3);
        assertEquals(3, calls[0]);

        EditorInfo editorInfo = new EditorInfo();
        String[] types = {"image/png"};
        AutofillIdCompat$$ExternalSyntheticApiModelOutline0.m(editorInfo, types);
        // Changing the array after the call, together with assertSame, shows that the EditorInfo
        // holds this very array rather than a copy.
        types[0] = "image/gif";
        assertSame(types, editorInfo.contentMimeTypes);
    }

    @Test(expected = ClassCastException.class)
    public void nonListenerFailsAtTheCast() {
        // A String is not a frame metrics listener, so the cast inside the call is expected to
        // throw.
        AutofillIdCompat$$ExternalSyntheticApiModelOutline0.m((Object) "not a listener");
    }
}
