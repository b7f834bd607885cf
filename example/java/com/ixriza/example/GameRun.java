/*
 * The stand-in game's scenarios, one method each, run by GameLauncher under Robolectric against
 * the stand-in server of stubs/. Each prints what the game sees.
 */
package com.ixriza.example;

import android.app.Dialog;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloaderService;
import com.ixriza.im.chat.IMIntentUtil;
import com.ixriza.im.chat.cache.UserSettingManager;
import com.ixriza.im.chat.connect.ConnectProxy;
import com.ixriza.im.chat.sensitive.SensitiveManager;
import com.ixriza.im.client.message.Message;
import com.ixriza.im.client.message.MessageExtra;
import com.ixriza.im.client.message.SoundMessageContent;
import com.ixriza.im.client.message.TextMessageContent;
import com.ixriza.im.client.model.Conversation;
import com.ixriza.im.client.model.GroupInfo;
import com.ixriza.im.client.remote.ChatManager;
import com.ixriza.im.entry.OnUserSwitchIMListenerManager;
import com.ixriza.im.entry.OneMTIMSDK;
import com.ixriza.im.game.MessagePreviewManager;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.http.OneMTSDKHttpEnvironment;
import com.ixriza.sdk.core.provider.AccountProvider;
import com.ixriza.sdk.component.downloader.DownloadCallback;
import com.ixriza.sdk.component.downloader.DownloadException;
import com.ixriza.sdk.component.downloader.FileDownloader;
import com.ixriza.sdk.component.downloader.Util;
import com.ixriza.sdk.component.updater.IxriZaUpdater;
import com.ixriza.sdk.component.updater.R;
import com.ixriza.sdk.component.updater.internal.JniHelper;
import com.ixriza.sdk.component.updater.internal.UpdaterManager;
import com.ixriza.stub.HelpDesk;
import com.ixriza.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class GameRun {
    /** The port of the stand-in server that the game's ixriza-update-config.json names. */
    static final int SERVER_PORT = 18765;

    /**
     * The [game] prefix separates the scenario's own lines from whatever the SDK and Robolectric
     * print to the same stdout.
     */
    static void say(String line) {
        System.out.println("[game] " + line);
    }

    static File outDir() {
        // The directory comes from the system property example.out and falls back to
        // target/example under the working directory. mkdirs returns false when the directory
        // already exists, which is the usual case after the first call, so its result is not
        // checked.
        File dir = new File(System.getProperty("example.out", "target/example"));
        dir.mkdirs();
        return dir;
    }

    static String md5(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Reads the whole file into memory and digests it in one call. The 16-byte digest becomes
        // 32 lowercase hex characters, because %02x pads each byte to two digits: a byte of 10
        // gives "0a", not "a".
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void download() throws Exception {
        File source = new File(outDir(), "game-data.bin");
        // 300 * 1024 + 7 = 307207 bytes, a size that is neither a multiple of 1024 nor divisible
        // by the 3 threads that runDownload asks for.
        byte[] bytes = new byte[300 * 1024 + 7];
        // The fixed seed 7 gives the same bytes, and so the same source MD5, on every run, which
        // keeps printed checksums comparable between runs.
        new Random(7).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write(bytes);
        }
        StandInServer server = new StandInServer();
        try {
            String url = server.serveFile("game-data.bin", source);
            GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            File saved = new File(game.getFilesDir(), "downloads/game-data.bin");
            // The key is built from the same URL the download uses, so the size queries after each
            // run read the records of this very download. The two zero arguments are passed as
            // they stand.
            String key = Util.INSTANCE.generateCacheKey(0, 0, url);
            say("source " + source.length() + " bytes, md5 " + md5(source) + ", served at " + url);

            say("run 1: a slow line that breaks after 48 KB of each response");
            // The pace (8 * 1024 and 30) and the cut at 48 * 1024 = 49152 bytes set up the broken
            // line that run 1 announces.
            server.setPace(8 * 1024, 30);
            server.setCutAfter(48 * 1024);
            runDownload(game, url, source.length(), saved);
            // These sizes are read after run 1 has ended, by success, failure or timeout, and show
            // what it left recorded for run 2.
            say("saved progress: " + FileDownloader.with(game).getDownloadedSize(key) + " of "
                    + FileDownloader.with(game).getTotalSize(key) + " bytes");
            say("requests: " + server.requests());

            say("run 2: the line is whole again; the records are left in place");
            // The request log is cleared so that the list printed after run 2 holds only that
            // run's requests. -1 is the value passed to lift the cut.
            server.requests().clear();
            server.setCutAfter(-1);
            // Run 2 reuses the same activity, URL and target file, so whatever run 1 left on disk
            // and in the records is still in place when it starts.
            runDownload(game, url, source.length(), saved);
            say("requests: " + server.requests());
            say("saved progress after success: " + FileDownloader.with(game).getDownloadedSize(key) + " bytes");
            // Comparing the saved file's MD5 with the source's is the scenario's check that the
            // two runs together produced a byte-identical copy. md5(saved) is computed twice and
            // reads the file each time.
            say("saved file " + saved.length() + " bytes, md5 " + md5(saved)
                    + (md5(saved).equals(md5(source)) ? " (same as the source)" : " (DIFFERS from the source)"));
        } finally {
            // Stopping the server in finally means it is stopped even when a step above throws.
            server.stop();
        }
    }

    private static void runDownload(GameActivity game, String url, long size, File saved) throws InterruptedException {
        // One count is enough, because both onSuccess and onFailed count it down, so the wait
        // below ends on either outcome.
        CountDownLatch done = new CountDownLatch(1);
        // 3 goes to threadCount through GameActivity.download. That method also sets
        // multiThreadThreshold to 0 and both timeouts to 10_000.
        game.download(url, size, saved, 3, new DownloadCallback() {
            // -1 cannot equal a quarter computed from non-negative progress, so the first report
            // always prints.
            int lastQuarter = -1;

            @Override
            public synchronized void onProgress(long total, long currentProgress) {
                // The product is taken in long before dividing, so large sizes do not overflow
                // int. For example, 153604 of 307207 bytes gives 614416 / 307207 = 2, and a
                // finished download gives 4. A total of zero or less maps to 0, which avoids
                // dividing by zero.
                int quarter = total > 0 ? (int) (currentProgress * 4 / total) : 0;
                // Printing only when the quarter changes keeps each run to a few lines instead of
                // one per report.
                if (quarter != lastQuarter) {
                    lastQuarter = quarter;
                    say("progress " + currentProgress + " / " + total);
                }
            }

            @Override
            public void onSuccess() {
                say("onSuccess");
                done.countDown();
            }

            @Override
            public void onFailed(DownloadException e) {
                // Failure also releases the latch, so the download scenario goes on to run 2 after
                // run 1 fails.
                say("onFailed code " + e.getCode() + ": " + e.getMessage());
                done.countDown();
            }
        });
        // On timeout the method only prints and returns; it does nothing to stop the download.
        if (!done.await(60, TimeUnit.SECONDS)) {
            say("no result within 60 s");
        }
    }

    static File makeZip(File zip, String... namesAndTexts) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Arguments come in pairs, an entry name followed by its text, so i steps by 2. An odd
            // count makes namesAndTexts[i + 1] throw ArrayIndexOutOfBoundsException. No arguments
            // at all give a zip with no entries.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        // Returning the file that was passed in lets update and obb build and name the zip in one
        // expression.
        return zip;
    }

    static void listFiles(String label, File dir) {
        StringBuilder names = new StringBuilder();
        // File.listFiles returns null when dir is not a directory or cannot be read, and that is
        // the case reported as "(no such dir)".
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Recursion appends the subdirectory name to the label, so each directory with
                    // files prints its own line. For example, the patch zip's scripts/main.lua is
                    // listed under "the patch dir patch/scripts/".
                    listFiles(label + file.getName() + "/", file);
                } else {
                    names.append(" ").append(file.getName()).append(" (").append(file.length()).append(" B)");
                }
            }
        }
        // A directory that exists but holds no plain files prints nothing, and directory names are
        // never printed on their own. Names appear in the order listFiles returns them, which File
        // does not sort.
        if (names.length() > 0 || files == null) {
            say("files in " + label + ":" + (files == null ? " (no such dir)" : names.toString()));
        }
    }

    @Test
    public void update() throws Exception {
        StandInServer server = new StandInServer(SERVER_PORT);
        try {
            GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            // HelpDesk gets this server's /support URL before any step below opens the support
            // page.
            HelpDesk.setPageUrl(server.url("/support"));
            File patchDir = new File(game.getFilesDir(), "patch");
            GameUpdateCallback callback = new GameUpdateCallback();
            // init is called once, before every other IxriZaUpdater call in the scenario. It
            // receives files/obb, files/patch and the callback whose results list the later waits
            // count.
            IxriZaUpdater.init(game, new File(game.getFilesDir(), "obb").getPath(), patchDir.getPath(), callback);

            JniHelper.init();
            // The value written here is read back below with the default "-", so the line shows
            // "12" when the write took effect.
            JniHelper.setStringForKey("last_level", "12");
            say("JniHelper: package " + JniHelper.getPackageName() + ", DPI " + JniHelper.getDPI()
                    + ", pref last_level " + JniHelper.getStringForKey("last_level", "-")
                    + ", openURL " + JniHelper.openURL(server.url("/support")));
            IxriZaUpdater.openH5Support();
            // getNextStartedActivity pops the intent Robolectric recorded for this activity, or
            // returns null, which is printed as "nothing".
            Intent support = shadowOf(game).getNextStartedActivity();
            say("openH5Support started: " + (support == null ? "nothing" : support.getAction() + " " + support.getData()));

            say("1) the server's versions are the game's (1.0.0)");
            server.setVersions("1.0.0", "1.0.0", null);
            IxriZaUpdater.executeUpdateWorkflow("player-42");
            // 0 is the number of results collected before this first workflow call.
            callback.awaitResult(0);

            say("2) the server offers a patch");
            // makeZip takes name and text pairs, here scripts/main.lua and config/levels.json.
            // Listing the patch dir later shows where they ended up.
            File patch = makeZip(new File(outDir(), "patch-1.0.1.zip"), "scripts/main.lua", "print('patched 1.0.1')",
                    "config/levels.json", "{\"levels\": 12}");
            server.serveFile("patch-1.0.1.zip", patch);
            server.setPatch("patch-1.0.1.zip");
            // seen is read before each workflow call, so the waits that follow count from the
            // results already collected and do not depend on how many earlier steps produced.
            int seen = callback.results.size();
            IxriZaUpdater.executeUpdateWorkflow("player-42");
            callback.awaitResult(seen);
            // The dialog is read only after the wait, so latestDialog gives this step's patch
            // offer and not an older dialog.
            Dialog dialog = Screens.latestDialog();
            Screens.describe(dialog, "update-patch-dialog.png");
            say("the player taps Download");
            // R here is the updater's R class, so btn_positive is the updater dialog's button. The
            // IM steps use com.ixriza.chat.R for their own dialogs.
            Screens.click(dialog, R.id.btn_positive);
            callback.awaitResult(seen + 1);
            listFiles("the patch dir " + patchDir.getName() + "/", patchDir);
            say("getPatchFilePath: " + IxriZaUpdater.getPatchFilePath());

            say("3) the server recommends 1.1.0");
            // setPatch(null) withdraws the patch from step 2, so only the versions decide this
            // step.
            server.setPatch(null);
            server.setVersions("1.0.0", "1.1.0", "Version 1.1.0 brings a new map.");
            seen = callback.results.size();
            IxriZaUpdater.executeUpdateWorkflow("player-42");
            callback.awaitResult(seen);
            dialog = Screens.latestDialog();
            Screens.describe(dialog, "update-recommend-dialog.png");
            say("the player taps Ignore");
            Screens.click(dialog, R.id.btn_negative);
            callback.awaitResult(seen + 1);

            say("4) the server needs at least 2.0.0");
            server.setVersions("2.0.0", "2.0.0", "Version 2.0.0 is required.");
            seen = callback.results.size();
            IxriZaUpdater.executeUpdateWorkflow("player-42");
            // Unlike steps 2 and 3, this waits for seen + 1 before reading the dialog, so two new
            // results are needed before the dialog is described.
            callback.awaitResult(seen + 1);
            dialog = Screens.latestDialog();
            Screens.describe(dialog, "update-force-dialog.png");
            say("the player taps Download");
            Screens.click(dialog, R.id.btn_positive);
            Intent market = shadowOf(game).getNextStartedActivity();
            say("started: " + (market == null ? "nothing" : market.getData() + " in " + market.getPackage()));
            // ShadowProcess.wasKilled tells whether killProcess was called for this pid.
            // Robolectric records that call instead of ending the JVM, so the scenario goes on.
            say("game activity finishing: " + game.isFinishing() + ", process ended: " + ShadowProcess.wasKilled(Process.myPid()));

            // The condition never holds, so this call only lets time pass, up to its limit of 1,
            // before the report URLs are listed.
            Screens.waitFor(() -> false, 1);
            say("report URLs called (event uid): " + server.reports());
        } finally {
            server.stop();
        }
    }

    @Test
    public void obb() throws Exception {
        StandInServer server = new StandInServer(SERVER_PORT);
        try {
            GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            File obbDir = new File(game.getFilesDir(), "obb");
            GameUpdateCallback callback = new GameUpdateCallback();
            IxriZaUpdater.init(game, obbDir.getPath(), new File(game.getFilesDir(), "patch").getPath(), callback);
            File obb = makeZip(new File(outDir(), "main.obb"), "textures/atlas.txt", "atlas v1", "audio/theme.txt", "theme v1");
            // the game's build knows its OBB's size; here it is made on the spot
            UpdaterManager.getInstance().getConfig().setObbFileSize(obb.length());
            // The URL returned by serveFile is passed straight on as the OBB delivery URL.
            DownloaderService.setDeliveryUrl(server.serveFile("main.obb", obb));

            say("checkOBB (true: no valid OBB yet): " + IxriZaUpdater.checkOBB(game));
            say("1) checkAndDownloadOBB");
            IxriZaUpdater.checkAndDownloadOBB();
            // Each checkAndDownloadOBB call is awaited by the number of results before it: 0 here
            // and 1 in step 2.
            callback.awaitResult(0);
            say("getObbFilePath: " + IxriZaUpdater.getObbFilePath() + " (" + new File(IxriZaUpdater.getObbFilePath()).length() + " B)");
            listFiles("the OBB dir " + obbDir.getName() + "/", obbDir);
            say("checkOBB: " + IxriZaUpdater.checkOBB(game));

            say("2) checkAndDownloadOBB again");
            IxriZaUpdater.checkAndDownloadOBB();
            callback.awaitResult(1);
            // The log covers the whole scenario, so it shows whether step 2 fetched the OBB again.
            say("OBB requests the server got: " + server.requests());
        } finally {
            server.stop();
        }
    }

    /** The stand-in game's IM side: logs in, and prints what the IM tells it. */
    static class GameIm implements OneMTIMSDK.IIMInitCallback, OneMTIMSDK.IMCallback {
        /**
         * Copy-on-write lists let callbacks add entries from another thread while the test thread
         * reads sizes in login and Screens.waitFor, without further locking.
         */
        final List<String> results = new CopyOnWriteArrayList<>();
        final List<String> previews = new CopyOnWriteArrayList<>();

        @Override
        public void onSuccess() {
            say("initIM: onSuccess (200), IM user " + ChatManager.Instance().getUserId());
            // Success is stored as the string "200", and onFailed stores its code as a string too,
            // so results holds one string per outcome.
            results.add("200");
        }

        @Override
        public void onFailed(int code, String msg) {
            say("initIM: onFailed " + code + " " + msg);
            results.add(String.valueOf(code));
        }

        @Override
        public void onLatestMessages(String json) {
            // Previews are kept whole and in arrival order; im() reads the first one and the last
            // one.
            previews.add(json);
        }

        /** The game parses its own share (here: {"item": ...}) into a card. */
        @Override
        public void onParseMessage(String target, long messageUid, String content) {
            say("parse request for message " + messageUid + " in " + target + ": " + content);
            try {
                // content must be a JSON object with a string "item". Anything else throws, is
                // printed, and sends no parse result. For example, {"item":"Dragon Blade"} yields
                // mainTitle "<b>Dragon Blade</b>" and clickArgs {"open":"item","id":"Dragon
                // Blade"}.
                String item = new JSONObject(content).getString("item");
                JSONObject card = new JSONObject()
                        .put("bizTitle", "Guild").put("mainTitle", "<b>" + item + "</b>")
                        .put("displayContent", "A legendary item was shared with you.")
                        .put("buttonText", "View").put("clickArgs", new JSONObject().put("open", "item").put("id", item));
                say("the game answers: " + card);
                // The answer carries the same target and messageUid as the request, which ties it
                // to that message.
                com.ixriza.im.game.CallGameProxy.getInstance().setParseResult(target, messageUid, card.toString());
            } catch (Exception e) {
                say("cannot parse: " + e);
            }
        }

        @Override
        public void onSelectMessageItem(String clickArgs) {
            // In messages(), tapping the card's button is expected to arrive here with the
            // clickArgs built in onParseMessage.
            say("onSelectMessageItem clickArgs: " + clickArgs);
        }

        static String decoded(String json) throws Exception {
            // Expects an object with a "messages" array. Each entry needs Base64 name and content,
            // an int conversationType and an optional bizType. A missing field throws
            // JSONException, and bad Base64 throws IllegalArgumentException.
            JSONArray messages = new JSONObject(json).getJSONArray("messages");
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                // Each entry becomes " [name: content (type N)]", with ", bizType" added inside
                // the parentheses when present, as in " [Rival: hi (type N, world)]".
                text.append(" [").append(new String(Base64.getDecoder().decode(message.getString("name")), "UTF-8"))
                        .append(": ").append(new String(Base64.getDecoder().decode(message.getString("content")), "UTF-8"))
                        .append(" (type ").append(message.getInt("conversationType"))
                        .append(message.has("bizType") ? ", " + message.getString("bizType") : "").append(")]");
            }
            return text.toString();
        }
    }

    static void login(ConnectProxy proxy, GameActivity game, GameIm im) {
        // The size is read before initIM, so the wait ends on this login's result rather than an
        // earlier one. If no result arrives within 20, login returns anyway.
        int seen = im.results.size();
        // The same GameIm serves as both the init callback and the IM callback.
        proxy.initIM(game.getApplication(), im, im);
        Screens.waitFor(() -> im.results.size() > seen, 20);
    }

    @Test
    public void im() throws Exception {
        StandInServer server = new StandInServer(SERVER_PORT);
        try {
            server.addImApp("demo-app");
            server.setImVipFlags(5);
            GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            // Core is initialised with demo-app, the app id that addImApp registered on the server
            // above.
            IxriZaCore.init(game, "demo-app", "demo-key", OneMTSDKHttpEnvironment.RELEASE);
            IxriZaCore.setGameInfo("s1", "player-42", "en", "1.0.0");
            AccountProvider.setSessionId("session-abc");
            File words = new File(outDir(), "sensitive-words.txt");
            // The list holds two words, one a prefix of the other. The delivered text writes
            // "BadWord" in a different case from both, so the preview shows how the filter treats
            // case and overlap.
            Files.write(words.toPath(), "badword\nbad\n".getBytes("UTF-8"));
            SensitiveManager.getInstance().init(words.getPath());
            OnUserSwitchIMListenerManager.getOnUserSwtichIMListenerInstance()
                    .addOnUserSwitchListener(event -> say("user-switch listener: event " + event));
            ConnectProxy proxy = new ConnectProxy();
            GameIm im = new GameIm();

            say("1) initIM as player-42 (en)");
            login(proxy, game, im);
            // The VIP level flag is polled for up to 5 before any settings are read.
            Screens.waitFor(() -> UserSettingManager.getInstance().isShowVipLevelSetting(), 5);
            UserSettingManager settings = UserSettingManager.getInstance();
            say("settings from the server config: push " + settings.isPush() + ", auto-translate " + settings.isAutoTranslation()
                    + ", vip rows level/avatar/chat box " + settings.isShowVipLevelSetting() + "/"
                    + settings.isShowVipAvatarFrameSetting() + "/" + settings.isShowVipChatBoxSetting());
            // The group's extra JSON sets bizType to world, and decoded prints a bizType when the
            // preview carries one.
            ChatManager.Instance().addGroup(new GroupInfo("world-1", "World", "{\"bizType\":\"world\"}", true));

            say("2) initIM again as player-43: a new account, authenticated again");
            IxriZaCore.setGameInfo("s1", "player-43", "en", "1.0.0");
            login(proxy, game, im);
            // userId is taken after the second login, so step 3 checks the language the server
            // holds for player-43's IM user.
            String userId = ChatManager.Instance().getUserId();

            say("3) initIM again in Arabic: the language is changed, no new login");
            IxriZaCore.setGameInfo("s1", "player-43", "ar", "1.0.0");
            // initIM is called directly because login would wait for a new result. This step waits
            // instead for the server to hold "ar" for userId.
            proxy.initIM(game.getApplication(), im, im);
            Screens.waitFor(() -> "ar".equals(server.imLanguage(userId)), 10);
            say("the server holds language " + server.imLanguage(userId) + " for " + userId + "; IM user still " + ChatManager.Instance().getUserId());

            say("4) the IM server delivers two messages to the world group");
            Conversation world = new Conversation(Conversation.ConversationType.Group, "world-1", 0);
            Message text = new Message(world, "im-9", new TextMessageContent("gg, that BadWord boss was hard"));
            text.messageExtra = new MessageExtra("Rival");
            ChatManager.Instance().deliverMessage(text);
            Message voice = new Message(world, "im-9", new SoundMessageContent(3));
            voice.messageExtra = new MessageExtra("Rival");
            ChatManager.Instance().deliverMessage(voice);

            say("5) MessagePreviewManager.start(): the game gets the latest messages every second when they change");
            MessagePreviewManager.getInstance().start();
            Screens.waitFor(() -> !im.previews.isEmpty(), 10);
            say("preview JSON: " + im.previews.get(0));
            say("decoded:" + GameIm.decoded(im.previews.get(0)));
            // The arguments are passed as they stand. The answer comes through onLatestMessages,
            // so the wait looks for a second preview and prints the newest one.
            MessagePreviewManager.getInstance().getLatestMessages("world-1", 2, 1);
            Screens.waitFor(() -> im.previews.size() > 1, 10);
            say("getLatestMessages(world-1, 2, 1):" + GameIm.decoded(im.previews.get(im.previews.size() - 1)));

            say("6) the IM server sends a user-switch event");
            ChatManager.Instance().deliverUserSwitch(0);
            Screens.waitFor(() -> Screens.latestDialog() != null, 5);
            Dialog dialog = Screens.latestDialog();
            Screens.describe(dialog, "im-user-switch-dialog.png");
            say("the player taps OK");
            // This is the chat library's own R, distinct from the updater's R used in update.
            Screens.click(dialog, com.ixriza.chat.R.id.btn_positive);
            say("IM user after the switch: " + ChatManager.Instance().getUserId());

            say("7) disconnectIM(true)");
            proxy.disconnectIM(true);
            say("IM user: " + ChatManager.Instance().getUserId() + "; IM requests the server got: " + server.requests());
        } finally {
            // exit() runs in finally, so the preview manager started in step 5 is stopped even
            // when a step throws.
            MessagePreviewManager.getInstance().exit();
            server.stop();
        }
    }

    /**
     * Shared setup for settings and messages: it registers demo-app, builds the activity, and sets
     * core, game info and session before any login.
     */
    static GameActivity imGame(StandInServer server) {
        server.addImApp("demo-app");
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        IxriZaCore.init(game, "demo-app", "demo-key", OneMTSDKHttpEnvironment.RELEASE);
        IxriZaCore.setGameInfo("s1", "player-42", "en", "1.0.0");
        AccountProvider.setSessionId("session-abc");
        return game;
    }

    @Test
    public void settings() throws Exception {
        StandInServer server = new StandInServer(SERVER_PORT);
        try {
            // The VIP flags, switches and channels are all set before imGame and login, so they
            // are in place when the client first talks to the server.
            server.setImVipFlags(7);
            server.setImSwitch("langChannel", true);
            server.setImSwitch("blacklist", true);
            server.addImChannel("ch-en", "English");
            server.addImChannel("ch-ar", "Arabic");
            GameActivity game = imGame(server);
            GameIm im = new GameIm();
            login(new ConnectProxy(), game, im);
            String userId = ChatManager.Instance().getUserId();
            // Blocking needs the IM user id, which exists only after login.
            server.blockImUser(userId, "Troll42");
            Screens.waitFor(() -> UserSettingManager.getInstance().isShowVipChatBoxSetting(), 5);

            say("1) the game opens the settings screen");
            IMIntentUtil.startSettingsFragment(game);
            Screens.waitFor(() -> false, 1);
            // list serves steps 2 to 4. After step 4 rebuilds the fragments, settingsList takes
            // its place.
            View list = game.findViewById(com.ixriza.chat.R.id.rv_user_setting_list);
            say("rows:" + Screens.rows(list));
            say("vip rows:" + Screens.rows(game.findViewById(com.ixriza.chat.R.id.rvVip)));
            say("screen saved: " + Screens.saveScreen(game, "im-settings.png"));

            say("2) the player toggles auto-play voice messages");
            // Rows are found by their text, here "Auto-play", and the switch inside the row is
            // clicked, not the row itself.
            Screens.row(list, "Auto-play").findViewById(com.ixriza.chat.R.id.sc_switch_compat).performClick();
            // Waits until the server stores voice as 1. The pause on the next line lets the list
            // redraw before the rows are printed.
            Screens.waitFor(() -> server.imSettings(userId).get("voice") == 1, 10);
            Screens.waitFor(() -> false, 1);
            say("rows:" + Screens.rows(list) + "; the server holds voice=" + server.imSettings(userId).get("voice"));

            say("3) the player opens the language channel screen and picks Arabic");
            Screens.row(list, "Language channel").findViewById(com.ixriza.chat.R.id.rl_item).performClick();
            // Waits until the channel list exists and holds exactly two children, matching the two
            // channels added through addImChannel.
            Screens.waitFor(() -> game.findViewById(com.ixriza.chat.R.id.rv_channels) != null
                    && ((android.view.ViewGroup) game.findViewById(com.ixriza.chat.R.id.rv_channels)).getChildCount() == 2, 10);
            View channels = game.findViewById(com.ixriza.chat.R.id.rv_channels);
            TextView current = game.findViewById(com.ixriza.chat.R.id.tv_current_channel);
            say("current channel: " + current.getText() + "; channels:" + Screens.rows(channels));
            say("screen saved: " + Screens.saveScreen(game, "im-channels.png"));
            Screens.row(channels, "Arabic").performClick();
            // Both the server's stored channel ch-ar and the shown current channel must change
            // before the step goes on.
            Screens.waitFor(() -> "ch-ar".equals(server.imChannel(userId)) && "Arabic".contentEquals(current.getText()), 10);
            say("current channel: " + current.getText() + "; channels:" + Screens.rows(channels) + "; the server has " + server.imChannel(userId));
            // The back arrow is looked up inside the fragment tagged TAG_PREFIX + "channels", not
            // through the activity.
            game.getSupportFragmentManager().findFragmentByTag(IMIntentUtil.TAG_PREFIX + "channels").requireView()
                    .findViewById(com.ixriza.chat.R.id.iv_back).performClick();
            Screens.waitFor(() -> game.findViewById(com.ixriza.chat.R.id.rv_channels) == null, 5);

            say("4) the player opens the blocked players");
            Screens.row(list, "Blocked players").findViewById(com.ixriza.chat.R.id.rl_item).performClick();
            Screens.waitFor(() -> game.findViewById(com.ixriza.chat.R.id.rv_black) != null
                    && ((android.view.ViewGroup) game.findViewById(com.ixriza.chat.R.id.rv_black)).getChildCount() > 0, 10);
            say("blocked:" + Screens.rows(game.findViewById(com.ixriza.chat.R.id.rv_black)));
            say("screen saved: " + Screens.saveScreen(game, "im-blacklist.png"));
            // All IM fragments are destroyed and the settings page opens afresh, so the rows of
            // step 5 come from a new view.
            IMIntentUtil.destroyAllUIFragment(game);
            IMIntentUtil.startSettingsFragment(game);
            Screens.waitFor(() -> false, 1);
            View settingsList = game.findViewById(com.ixriza.chat.R.id.rv_user_setting_list);

            say("5) the server is down; the player toggles notifications");
            // The server is stopped here so the toggle's request has nothing to reach. finally
            // stops it again.
            server.stop();
            Screens.row(settingsList, "notifications").findViewById(com.ixriza.chat.R.id.sc_switch_compat).performClick();
            // Waits up to 15 for any toast, then pauses so the rows redraw before printing.
            Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 15);
            Screens.waitFor(() -> false, 1);
            say("toast: " + ShadowToast.getTextOfLatestToast() + "; rows:" + Screens.rows(settingsList));
        } finally {
            server.stop();
        }
    }

    @Test
    public void messages() throws Exception {
        StandInServer server = new StandInServer(SERVER_PORT);
        try {
            GameActivity game = imGame(server);
            login(new ConnectProxy(), game, new GameIm());
            ChatManager.Instance().addGroup(new GroupInfo("guild-7", "Guild chat", null, false));
            Conversation guild = new Conversation(Conversation.ConversationType.Group, "guild-7", 0);
            // This share's content, {"item":"Dragon Blade"}, is what GameIm.onParseMessage turns
            // into a card.
            Message share = new Message(guild, "im-9", new com.ixriza.im.client.message.RichShareMessageContent("{\"item\":\"Dragon Blade\"}"));
            share.messageExtra = new MessageExtra("Rival");
            ChatManager.Instance().deliverMessage(share);
            Message hello = new Message(guild, "im-9", new TextMessageContent("look what I found"));
            hello.messageExtra = new MessageExtra("Rival");
            ChatManager.Instance().deliverMessage(hello);

            say("the game opens the guild conversation");
            IMIntentUtil.startConversation(game, guild);
            // Waits until a tvContent view shows text, meaning the conversation has drawn a
            // message.
            Screens.waitFor(() -> {
                TextView content = game.findViewById(com.ixriza.chat.R.id.tvContent);
                return content != null && content.getText().length() > 0;
            }, 10);
            View messages = game.findViewById(com.ixriza.chat.R.id.rv_messages);
            say("messages:" + Screens.rows(messages));
            say("screen saved: " + Screens.saveScreen(game, "im-rich-share.png"));
            say("the player taps the card's button");
            game.findViewById(com.ixriza.chat.R.id.btnCustom).performClick();

            say("the player shares an item in the guild (a sent message of the player)");
            // Sending with the player's own user id makes this the player's message. After the
            // share and the text, it becomes the third row, index 2.
            Message own = new Message(guild, ChatManager.Instance().getUserId(),
                    new com.ixriza.im.client.message.RichShareMessageContent("{\"item\":\"Moon Shield\"}"));
            ChatManager.Instance().deliverMessage(own);
            androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) messages;
            // Waits for three children, with the third showing Moon Shield, before the long press
            // targets index 2.
            Screens.waitFor(() -> list.getChildCount() == 3 && Screens.texts(list.getChildAt(2)).contains("Moon Shield"), 10);
            say("the player long-presses the own share");
            android.app.AlertDialog menu = Screens.longPress(list, 2);
            say("menu: " + java.util.Arrays.toString(shadowOf(menu).getItems()));
            say("screen saved: " + Screens.saveWindow(menu.getWindow(), "im-message-menu.png"));
            // pick chooses a menu item by its text. The confirmation that follows is taken as the
            // latest AlertDialog.
            Screens.pick(menu, "Report");
            android.app.AlertDialog question = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            say("question: " + shadowOf(question).getMessage() + "; the player confirms");
            question.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            Screens.waitFor(() -> !server.imReports().isEmpty(), 10);
            say("the server recorded: " + server.imReports());

            say("the player long-presses the received share");
            // Index 0 is the received share, which was delivered first.
            Screens.pick(Screens.longPress(list, 0), "Copy");
            android.content.ClipboardManager clipboard = game.getSystemService(android.content.ClipboardManager.class);
            say("clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText());
            say("the player long-presses the received share again");
            Screens.pick(Screens.longPress(list, 0), "Translate");
            // The translation view is taken from row 0 and polled until it becomes visible.
            TextView translation = list.getChildAt(0).findViewById(com.ixriza.chat.R.id.tvTranslation);
            Screens.waitFor(() -> translation.getVisibility() == View.VISIBLE, 10);
            say("translation shown: " + translation.getText());
            say("screen saved: " + Screens.saveScreen(game, "im-translation.png"));
        } finally {
            server.stop();
        }
    }

    static void showAccount(GameActivity game, String label, com.ixriza.sdk.user.base.model.AccountInfo account) throws IOException {
        // The account goes into the activity-scoped AccountViewModel before the route opens, so
        // the page opened next reads this account.
        new androidx.lifecycle.ViewModelProvider(game).get(com.ixriza.sdk.user.base.viewmodel.AccountViewModel.class)
                .updateAccountInfo(account);
        com.ixriza.sdk.user.base.util.RouteUtil.open(game, "account_setting");
        Screens.waitFor(() -> false, 1);
        // The fragment tag equals the route name. requireView throws if the fragment has no view
        // yet.
        View page = game.getSupportFragmentManager().findFragmentByTag("account_setting").requireView();
        say(label + ": " + Screens.texts(page));
        // Spaces in the label become dashes, so "verified email" saves account-verified-email.png.
        say("screen saved: " + Screens.saveScreen(game, "account-" + label.replace(' ', '-') + ".png"));
    }

    static List<String> routes() {
        List<String> routes = new java.util.ArrayList<>();
        // Routes are read back from Robolectric's captured log under the tag RouteUtil. For
        // example, "open verify_email" gives "verify_email" once the five characters of "open "
        // are dropped. The log builds up during the scenario, so the list holds every route opened
        // so far, account_setting pages included.
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag("RouteUtil")) {
            if (item.msg.startsWith("open ")) {
                routes.add(item.msg.substring(5));
            }
        }
        return routes;
    }

    static com.ixriza.sdk.user.base.model.AccountInfo account(String userId, String email, boolean verified) {
        com.ixriza.sdk.user.base.model.AccountInfo info = new com.ixriza.sdk.user.base.model.AccountInfo();
        info.userId = userId;
        info.name = email;
        // emailBound follows from a non-null email, and emailVerified needs both an email and
        // verified. So account("u-3", null, false) gives neither flag, and a null email stays
        // unverified even when verified is true.
        info.emailBound = email != null;
        info.emailVerified = email != null && verified;
        return info;
    }

    @Test
    public void account() throws Exception {
        StandInServer server = new StandInServer(SERVER_PORT);
        try {
            GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            IxriZaCore.init(game, "demo-app", "demo-key", OneMTSDKHttpEnvironment.RELEASE);
            HelpDesk.setPageUrl(server.url("/support"));
            // The server holds u-2 with bob's address and two false flags, matching the unverified
            // account shown second, whose email row syncs from the server.
            server.setAccount("u-2", "bob@example.com", false, false);

            showAccount(game, "verified email", account("u-1", "ann@example.com", true));
            game.findViewById(com.ixriza.sdk.user.base.R.id.ivRight).performClick();
            Intent faq = shadowOf(game.getApplication()).getNextStartedActivity();
            say("FAQ button opened: " + (faq == null ? "nothing" : faq.getData()));
            // Each case ends with a tap on ivBack before the next showAccount opens the page
            // again.
            game.findViewById(com.ixriza.sdk.user.base.R.id.ivBack).performClick();

            showAccount(game, "unverified email", account("u-2", "bob@example.com", false));
            say("the player taps the email row: the account is synced from the server");
            game.findViewById(com.ixriza.sdk.user.base.R.id.rlEmail).performClick();
            // Polls the route log for up to 10 until verify_email appears.
            Screens.waitFor(() -> routes().contains("verify_email"), 10);
            say("server requests: " + server.requests() + "; routes asked for: " + routes());
            game.findViewById(com.ixriza.sdk.user.base.R.id.ivBack).performClick();

            showAccount(game, "no email", account("u-3", null, false));
            say("the player taps the email row");
            game.findViewById(com.ixriza.sdk.user.base.R.id.rlEmail).performClick();
            say("routes asked for: " + routes());
            game.findViewById(com.ixriza.sdk.user.base.R.id.ivBack).performClick();

            say("the game's SDK settings no longer support email");
            com.ixriza.sdk.core.config.SDKConfig config = new com.ixriza.sdk.core.config.SDKConfig();
            // Only security_pwd is listed, so email is not among the supported features.
            // accountServer points at this server's root, and setConfig puts this config in place
            // before the last page is shown.
            config.supportedFeatures = java.util.Collections.singletonList("security_pwd");
            config.accountServer = server.url("/");
            com.ixriza.sdk.core.config.SDKConfigManager.setConfig(config);
            showAccount(game, "email unsupported", account("u-1", "ann@example.com", true));
        } finally {
            server.stop();
        }
    }
}
