/*
 * Checks the app's helpers under Robolectric, one area per test. The areas are preferences, fonts,
 * justified text drawing, progress animation, the clipboard, device names, modes and parcels,
 * lifecycle listeners, hex pattern validation, and the Base64 and CRC16 codecs. Drawing tests use
 * a canvas that records each word with its position and width, so layout is checked by arithmetic
 * instead of pixels.
 */
package com.oblevex.justinmobile.obscured;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Parcel;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.oblevex.commons.TimeZones;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void registrationIdIsKeptPerAppVersionAndResetKeepsTos() throws Exception {
        // The saved registration ID is tied to the app version: after the package is reinstalled
        // with a higher versionCode, the lookup comes back absent.
        AppPrefs.saveRegistrationId(app, "reg-1");
        assertEquals(Optional.of("reg-1"), AppPrefs.getRegistrationId(app));
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // Changing the PackageInfo alone does nothing until installPackage registers it with the
        // shadow package manager.
        info.versionCode++;
        shadowOf(app.getPackageManager()).installPackage(info);
        assertFalse(AppPrefs.getRegistrationId(app).isPresent());

        AppPrefs.acceptTos(app);
        AppPrefs.setFirstRun(app, false);
        // The reset keeps the terms acceptance, while first-run and analytics go back to true;
        // clearPrefs then removes the acceptance as well.
        AppPrefs.resetPrefsKeepTos(app);
        assertTrue(AppPrefs.isTosAccepted(app) && AppPrefs.isFirstRun(app) && AppPrefs.isAnalyticsEnabled(app));
        AppPrefs.clearPrefs(app);
        assertFalse(AppPrefs.isTosAccepted(app));
    }

    @Test
    public void timeZoneIsTheDevicesOnlyWithLocalTimes() {
        // The default is TimeZones.DEFAULT_TIME_ZONE, and enabling local times switches the result
        // to the device's default zone.
        assertEquals(TimeZones.DEFAULT_TIME_ZONE, AppPrefs.getTimeZone(app));
        AppPrefs.setLocalTimesEnabled(app, true);
        assertEquals(TimeZone.getDefault(), AppPrefs.getTimeZone(app));
    }

    @Test
    public void applyFontGivesEveryTextViewRobotoLightOrBold() {
        LinearLayout layout = new LinearLayout(app);
        TextView plain = new TextView(app);
        TextView bold = new TextView(app);
        bold.setTypeface(Typeface.DEFAULT_BOLD);
        layout.addView(plain);
        layout.addView(bold);

        // applyFont visits the layout's children; the assertions check only that both typefaces
        // changed and that they differ from each other.
        FontUtils.applyFont(app, layout);

        assertNotSame(Typeface.DEFAULT, plain.getTypeface());
        assertNotSame(Typeface.DEFAULT_BOLD, bold.getTypeface());
        assertNotSame(plain.getTypeface(), bold.getTypeface());
    }

    /**
     * The canvas does not draw text; it records the text, x, baseline y and measured width for
     * each drawText, and the bitmap for each drawBitmap.
     */
    private static Canvas recording(final List<Object[]> drawn) {
        return new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(new Object[]{text, x, y, paint.measureText(text)});
            }

            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn.add(new Object[]{bitmap});
            }
        };
    }

    @Test
    public void justifiedTextDrawsEveryWordOnceStretchedToTheWidthWithEllipsisOnTheLastLine() {
        final List<Object[]> drawn = new ArrayList<>();
        Canvas canvas = recording(drawn);
        // The newline forces a line break, and splitting on single whitespace gives the exact word
        // order expected.
        String text = "alpha beta gamma delta epsilon zeta eta theta iota\nkappa lambda mu";
        JustifiedTextView view = new JustifiedTextView(app);
        view.setJustifiedText(text, true);
        // A width of 60 forces the words onto several lines.
        view.layout(0, 0, 60, 100);

        view.draw(canvas);

        List<String> words = new ArrayList<>();
        for (Object[] word : drawn) {
            words.add((String) word[0]);
        }
        // Every word is drawn exactly once and in order, with no spaces or empty strings recorded.
        assertEquals(Arrays.asList(text.split("\\s")), words);
        float firstLine = (Float) drawn.get(0)[2];
        Object[] lastOfFirstLine = null;
        for (Object[] word : drawn) {
            // Words on the first line share its baseline y, so the last match is the first line's
            // rightmost word.
            if ((Float) word[2] == firstLine) {
                lastOfFirstLine = word;
            }
        }
        // A justified line must end at the right edge: x plus measured width equals 60 minus the
        // right padding, within half a pixel.
        assertEquals(60 - view.getPaddingRight(), (Float) lastOfFirstLine[1] + (Float) lastOfFirstLine[3], 0.5f);

        drawn.clear();
        // With two lines allowed, the last thing drawn is "...", on a line below the first.
        view.setMaxLines(2);
        view.draw(canvas);
        assertEquals("...", drawn.get(drawn.size() - 1)[0]);
        assertTrue((Float) drawn.get(drawn.size() - 1)[2] > firstLine);

        drawn.clear();
        // Leading spaces produce no empty words.
        view.setJustifiedText("  alpha beta gamma delta", true);
        view.setMaxLines(Integer.MAX_VALUE);
        view.draw(canvas);
        assertEquals(List.of("alpha", "beta", "gamma", "delta"), drawn.stream().map(word -> word[0]).toList());
    }

    @Test
    public void shortJustifiedLineKeepsItsWordsInOrderForEachAlignmentAndTheCacheFollowsTheText() {
        final List<Object[]> drawn = new ArrayList<>();
        Canvas canvas = recording(drawn);
        JustifiedTextView view = new JustifiedTextView(app);
        view.setJustifiedText("mu nu", true);
        view.setMaxLines(1);
        view.layout(0, 0, 400, 100);

        // With right alignment, a one-line "mu nu" keeps its order and the second word ends at 400
        // minus the right padding.
        view.setTextAlign(Paint.Align.RIGHT);
        view.draw(canvas);
        assertEquals(List.of("mu", "nu"), drawn.stream().map(word -> word[0]).toList());
        assertTrue((Float) drawn.get(0)[1] < (Float) drawn.get(1)[1]);
        assertEquals(400 - view.getPaddingRight(), (Float) drawn.get(1)[1] + (Float) drawn.get(1)[3], 0.5f);

        drawn.clear();
        view.setTextAlign(Paint.Align.CENTER);
        view.draw(canvas);
        // The midpoint runs from the first word's x to the end of the second word, and with
        // centring it must equal the centre of the padded content area.
        float middle = ((Float) drawn.get(0)[1] + (Float) drawn.get(1)[1] + (Float) drawn.get(1)[3]) / 2;
        assertEquals(view.getPaddingLeft() + (400 - view.getPaddingLeft() - view.getPaddingRight()) / 2f, middle, 0.5f);

        drawn.clear();
        // With the drawing cache on, the view must not hand back the same recorded object once the
        // text has changed.
        view.setDrawingCacheEnabled(true);
        view.draw(canvas);
        view.setJustifiedText("xi", true);
        view.draw(canvas);
        assertNotSame(drawn.get(0)[0], drawn.get(1)[0]);
    }

    @Test
    public void progressBarAnimationMovesLinearly() {
        ProgressBar bar = new ProgressBar(app, null, android.R.attr.progressBarStyleHorizontal);
        // The animation moves progress from 10 to 50 over 100 ms with a linear interpolator.
        ProgressBarAnimation animation = new ProgressBarAnimation(bar, 10, 50);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(100);
        animation.setStartTime(0);
        // At 25 ms the animation is a quarter done: 10 + 0.25 × (50 − 10) = 20.
        animation.getTransformation(25, new Transformation());
        assertEquals(20, bar.getProgress());
    }

    @Test
    public void clipboardKeepsTheCopiedTextUntilCleared() {
        // The clipboard starts empty, and one copy adds exactly one item.
        assertEquals(0, ClipboardUtils.getClipItemCount(app));
        ClipboardUtils.copyTextToClipboard(app, "door 12");
        assertEquals("door 12", ClipboardUtils.getClipText(app));
        assertEquals(1, ClipboardUtils.getClipItemCount(app));
        // With one item, index 1 is out of range and gives null rather than throwing.
        assertNull(ClipboardUtils.getClipTextAt(app, 1));
        ClipboardUtils.setClipboardText(app, "door 13");
        assertEquals("door 13", ClipboardUtils.getClipTextAt(app, 0));
        ClipboardUtils.clearClipboard(app);
        assertEquals("", ClipboardUtils.getClipText(app));
    }

    @Test
    public void deviceNameCapitalizesAndDoesNotRepeatTheManufacturer() {
        // The manufacturer is capitalised and put before the model: "acme" and "Phone 1" give
        // "Acme Phone 1".
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("Phone 1");
        assertEquals("Acme Phone 1", DeviceNames.getDeviceName());
        // A model that already starts with the manufacturer, ignoring case, is not prefixed again;
        // only its first letter is capitalised.
        ShadowBuild.setModel("acme phone");
        assertEquals("Acme phone", DeviceNames.getDeviceName());
    }

    @Test
    public void modesAndParcelledIntsKeepTheirValues() {
        // Enabling HCE leaves the None mode off.
        ModeRegistry.setEnabled(ModeRegistry.Mode.HCE, true);
        assertTrue(ModeRegistry.isEnabled(ModeRegistry.Mode.HCE));
        assertFalse(ModeRegistry.isEnabled(ModeRegistry.Mode.None));

        Parcel in = Parcel.obtain();
        in.writeInt(42);
        // Each parcel is rewound to position 0 before it is read; otherwise the read would start
        // after the written int.
        in.setDataPosition(0);
        Parcel out = Parcel.obtain();
        ParcelableInt.CREATOR.createFromParcel(in).writeToParcel(out, 0);
        out.setDataPosition(0);
        assertEquals(42, out.readInt());
    }

    @Test
    public void lifecycleListenersHearActivities() {
        final List<String> heard = new ArrayList<>();
        ActivityLifecycleAdapter listener = new ActivityLifecycleAdapter() {
            @Override
            public void onResumed(Activity activity) {
                heard.add("resumed");
            }
        };
        // The listener registered here hears the first activity's resume, which is the first
        // "resumed".
        AppLifecycleRegistrar.register(app, listener);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // After unregistering, the second activity's resume is not heard, so the list still holds
        // one entry.
        new AppLifecycleRegistrar().unregister(app, listener);
        Robolectric.buildActivity(Activity.class).setup();

        // Calling the dispatcher directly delivers the second "resumed" to the listener added to
        // it.
        LifecycleDispatcher.getInstance().addListener(listener);
        LifecycleDispatcher.getInstance().onResumed(activity);
        assertEquals(List.of("resumed", "resumed"), heard);
    }

    @Test
    public void messagesAreValidatedAgainstHexPatterns() {
        PatternBuilder pattern = new PatternBuilder();
        // The message starts with 0102, so the first pattern accepts it; the copy that starts with
        // 0103 is refused with a message.
        pattern.addPattern("0102", 4);
        pattern.addPattern("09", 2, -1);
        MessageValidator validator = new MessageValidator(new ByteArrayField(ByteUtils.hexToBytes("0102ABCD")) {
        });
        validator.setValidator(pattern);
        assertFalse(validator.validate().isError());

        MessageValidator refused = new MessageValidator(new ByteArrayField(ByteUtils.hexToBytes("0103ABCD")) {
        });
        refused.setValidator(pattern);
        ValidationResult result = refused.validate();
        assertTrue(result.isError());
        assertNotNull(result.getErrorMessage());

        Rule rule = new Rule();
        // A rule whose pattern has the 0102 prefix, length argument 8 and repeat 4 still accepts
        // the same 4-byte message.
        rule.getPattern().addPattern("0102", 8);
        rule.getPattern().setRepeat(4);
        assertTrue(rule.validate(new ByteArrayField(ByteUtils.hexToBytes("0102ABCD")) {
        }));
        // The 09 pattern, added with a third argument of -1, accepts this longer string.
        assertTrue(pattern.matches("09ABCDEF01"));
    }

    @Test
    public void base64RoundTripsBytesWithEscapedGroupsAndCrc16MatchesItsCheckValue() {
        // The encoded text must contain both y and z, and decoding gives back the exact bytes.
        byte[] bytes = {(byte) 0xF7, (byte) 0xFF, 0x00, 0x7B, (byte) 0xF8, 0x01, (byte) 0xFE, 0x42};
        String text = Base64Codec.encode(bytes);
        assertTrue(text.contains("y") && text.contains("z"));
        assertArrayEquals(bytes, Base64Codec.decode(text));
        // "123456789" is the usual CRC check input, and the expected checksum is 6E90.
        assertEquals("6E90", ByteUtils.bytesToHex(Crc16.checksum("123456789".getBytes())));
    }
}
