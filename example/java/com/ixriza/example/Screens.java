/*
 * The stand-in game's eyes: runs the main looper while it waits, reads and clicks the SDK's
 * dialogs, and saves a PNG of each screen (Robolectric's native graphics) under target/example.
 */
package com.ixriza.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

final class Screens {
    private Screens() {
    }

    /**
     * Runs posted main-thread work, with the (Robolectric) clock moving as real time does, until
     * the condition holds; false after the timeout.
     */
    static boolean waitFor(BooleanSupplier condition, int seconds) {
        // The deadline is in wall-clock time. The 1000L keeps the multiplication in long, so 30
        // seconds gives 30000 ms.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // This moves Robolectric's main-looper clock forward 20 ms and runs the work due in
            // that window. Together with the 20 ms sleep below, the fake clock keeps pace with
            // real time while other threads run and post back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The condition is checked only after an idle, so even a condition that already holds
            // costs one 20 ms step.
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored for the caller, and the wait ends as a timeout
                // would.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // There is no final check after the deadline, so a condition that turns true during the
        // last sleep is reported as false.
        return false;
    }

    static Dialog latestDialog() {
        // Idling first runs posted work, so a dialog shown by that work has been created before
        // the shadow is asked for the most recent one.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Prints the dialog's texts and visible buttons, and saves its PNG. */
    static void describe(Dialog dialog, String pngName) throws IOException {
        // The decor view is the root of the whole dialog window, so the text and the PNG cover its
        // frame as well as its content.
        View root = dialog.getWindow().getDecorView();
        StringBuilder line = new StringBuilder("dialog: ");
        collectTexts(root, line);
        // collectTexts puts a space before every piece, so trim drops the leading one.
        GameRun.say(line.toString().trim());
        // savePng measures and lays out the root itself, so the dialog needs no real window size.
        GameRun.say("screen saved: " + savePng(root, pngName));
    }

    /** The visible texts under the view: "text", [button], and on/off for switches. */
    static String texts(View view) {
        StringBuilder line = new StringBuilder();
        collectTexts(view, line);
        return line.toString().trim();
    }

    private static void collectTexts(View view, StringBuilder line) {
        // A view that is invisible or gone is skipped together with everything inside it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // CompoundButton extends Button, which extends TextView, so the most specific check has to
        // come first. A switch adds only " (on)" or " (off)", never its label.
        if (view instanceof android.widget.CompoundButton) {
            line.append(((android.widget.CompoundButton) view).isChecked() ? " (on)" : " (off)");
        } else if (view instanceof Button) {
            line.append(" [").append(((Button) view).getText()).append("]");
        } else if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append("\"");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), line);
            }
        }
    }

    /** Saves the activity's whole window as it is laid out now. */
    static File saveScreen(android.app.Activity activity, String name) throws IOException {
        return saveWindow(activity.getWindow(), name);
    }

    static File saveWindow(android.view.Window window, String name) throws IOException {
        // Idling runs any pending main-thread work, such as layout, before the window is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View root = window.getDecorView();
        // The bitmap takes the decor view's current size, and createBitmap throws on a zero width
        // or height. The window must therefore already be laid out, unlike in savePng.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // An existing file with the same name is overwritten.
        File file = new File(GameRun.outDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The texts of a list's rows, with "on"/"off" for a row's switch. */
    static String rows(View list) {
        StringBuilder line = new StringBuilder();
        // The list must be a ViewGroup, or the cast throws.
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            View row = group.getChildAt(i);
            StringBuilder texts = new StringBuilder();
            collectTexts(row, texts);
            // Each row starts with " |". Removing "[]" drops buttons with no label, and the quotes
            // are stripped. A row showing "Alice" next to an empty button gives ` "Alice" []`,
            // which becomes " |Alice".
            line.append(" |").append(texts.toString().replace("[]", "").replace("\"", "").trim());
            android.widget.CompoundButton toggle = findToggle(row);
            if (toggle != null) {
                line.append(toggle.isChecked() ? " (on)" : " (off)");
            }
        }
        return line.toString();
    }

    private static android.widget.CompoundButton findToggle(View view) {
        if (view instanceof android.widget.CompoundButton) {
            // An invisible toggle gives null, and the search moves on to the next sibling.
            return view.getVisibility() == View.VISIBLE ? (android.widget.CompoundButton) view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The search is depth-first, and the first visible toggle in child order wins.
                // Unlike collectTexts, it also looks inside groups that are not visible.
                android.widget.CompoundButton found = findToggle(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row of the list that shows this text. */
    static View row(View list, String text) {
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            StringBuilder texts = new StringBuilder();
            collectTexts(group.getChildAt(i), texts);
            // This is a substring match on the collected text, so the first row that contains the
            // text wins; "Al" matches a row showing "Alice".
            if (texts.toString().contains(text)) {
                return group.getChildAt(i);
            }
        }
        // The message lists every row's text, through rows, to show what was there.
        throw new IllegalStateException("no row " + text + " in" + rows(list));
    }

    static File savePng(View view, String name) throws IOException {
        // A view that has not been laid out yet, such as a dialog's decor view, is given a width
        // of 1080. The UNSPECIFIED height lets the view take its natural height.
        int width = view.getWidth() > 0 ? view.getWidth() : 1080;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // The height is held at 1 or more because createBitmap rejects zero.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), Math.max(1, view.getMeasuredHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(GameRun.outDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Long-presses the card of the list's row at that position; the context menu it opens. */
    static android.app.AlertDialog longPress(androidx.recyclerview.widget.RecyclerView list, int position) {
        // The row must already be bound and laid out, since the holder lookup returns null
        // otherwise. The long click goes to the card's clRoot view, which opens the menu.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(com.ixriza.chat.R.id.clRoot).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The menu comes from the newest AlertDialog after idling.
        return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks the menu's item of that title. */
    static void pick(android.app.AlertDialog menu, String title) {
        GameRun.say("the player picks " + title);
        // The items are turned into strings, and the title's index is the one clicked. A title
        // that is not in the menu gives the index -1.
        shadowOf(menu).clickOnItem(java.util.Arrays.asList(shadowOf(menu).getItems()).stream()
                .map(CharSequence::toString).collect(java.util.stream.Collectors.toList()).indexOf(title));
        // Idling runs the work that the item's click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Dialog dialog, int id) {
        // The id must be in the dialog's views, since findViewById returns null otherwise. Idling
        // afterwards runs what the click posted.
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
