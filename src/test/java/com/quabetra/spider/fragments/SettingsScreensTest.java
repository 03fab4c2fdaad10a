/*
 * Opens the screens behind the Settings rows and checks their effect on the game. The chosen card
 * back and face must become the bitmaps the column cards draw. A gallery photo goes through pick
 * and crop, is saved, and is drawn as a back. A background and its darkening overlay must show and
 * survive rebuilding the activity. A player name goes through the server and back into its row,
 * and the share options start send intents. Robolectric shadows register the gallery, the photo's
 * content, a Facebook target and the alert dialog. drawn reads a card's bitmap, and assertTable
 * checks the background resource and its overlay.
 */
package com.quabetra.spider.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabetra.spider.AppTestBase;
import com.quabetra.spider.R;
import com.quabetra.spider.Utils;
import com.quabetra.spider.activity.MainActivity;
import com.quabetra.spider.activity.QuabetraActivity;
import com.quabetra.spider.game.Card;
import com.quabetra.spider.game.Probe;
import com.quabetra.spider.helper.BitmapHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** The screens Settings opens: card back and face, photo card back, background, player name, share. */
public class SettingsScreensTest extends AppTestBase {

    @Test
    public void chosenCardBackAndFaceAreDrawnOnTheCards() {
        launch();
        settingsRow("cardBack").performClick();
        idle(500);
        shownFragment(SelectCardBack.class).requireView().findViewById(R.id.cardback1).performClick();
        idle(500);
        // assertSame needs the very bitmap instance BitmapHelper hands out, so a card drawing a
        // separately decoded copy of the same back fails.
        assertSame(BitmapHelper.getInstance().getBackImage(activity), drawn(Probe.columns().get(0).bottomCard));

        settingsRow("cardFace").performClick();
        idle(500);
        shownFragment(SelectCardFace.class).requireView().findViewById(R.id.cardface1).performClick();
        idle(500);
        Card top = Probe.columns().get(0).topCard;
        // The third argument 1 goes with the cardface1 button clicked above; the drawable is
        // looked up by the generated name.
        int face = activity.getResources().getIdentifier(Card.makeImageNameForRank(top.rank, top.suit, 1), "drawable", activity.getPackageName());
        assertSame(BitmapHelper.getInstance().getFrontImage(activity, face), drawn(top));
    }

    @Test
    public void photoCardBackIsCroppedSavedAndDrawnOnTheCards() {
        launch();
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "Gallery";
        // Registers an activity for the external-images pick intent, so the shadow package manager
        // resolves it when the add-photo button starts one.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
        // A 300x200 red PNG, served for the photo URI through the shadow content resolver.
        Bitmap red = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));

        settingsRow("cardBack").performClick();
        idle(500);
        View picker = shownFragment(SelectCardBack.class).requireView();
        picker.findViewById(R.id.add_photo_button).performClick();
        ShadowActivity main = shadowOf(activity);
        ShadowActivity.IntentForResult chosen = main.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, chosen.intent.getAction());
        // The main activity is paused before the results arrive, as it is on a device while
        // another activity is in front.
        controller.pause();
        // Delivers the photo URI as the pick result; the app then starts the crop request read
        // next.
        main.receiveResult(chosen.intent, Activity.RESULT_OK, new Intent().setData(photo));
        ShadowActivity.IntentForResult crop = main.getNextStartedActivityForResult();
        // The cropping activity is built from the app's own crop intent, so it gets exactly the
        // extras the app sent.
        ActivityController<QuabetraActivity> cropper = Robolectric.buildActivity(QuabetraActivity.class, crop.intent).setup();
        cropper.get().findViewById(R.id.save).performClick();
        assertTrue(cropper.get().isFinishing());
        // The cropper's result code and intent go back to the main activity as the result of the
        // crop request.
        main.receiveResult(crop.intent, shadowOf(cropper.get()).getResultCode(), shadowOf(cropper.get()).getResultIntent());
        cropper.pause().stop().destroy();
        controller.resume();
        idle(500);
        Bitmap saved = BitmapFactory.decodeFile(activity.getFileStreamPath("cardback12.png").getPath());
        // From a height of 200 at width to height 2:3: 200 * 2 / 3 = 133.3, truncated to 133 and
        // cut from the 300-pixel width.
        assertEquals(133, saved.getWidth()); // the middle 2:3 of the 300x200 picture
        assertEquals(200, saved.getHeight());

        picker.findViewById(R.id.cardback13).performClick();
        idle(500);
        Bitmap back = drawn(Probe.columns().get(0).bottomCard);
        // A red centre pixel shows that the cropped photo is what the card draws, not a built-in
        // back.
        assertEquals(Color.RED, back.getPixel(back.getWidth() / 2, back.getHeight() / 2));
    }

    @Test
    public void chosenBackgroundShowsOnTheTableAndSurvivesARestart() throws Exception {
        launch();
        settingsRow("prefBackgroundColor").performClick();
        idle(500);
        View chooser = shownFragment(BackgroundColor.class).requireView();
        ((ViewGroup) chooser.findViewById(R.id.backgrounds)).getChildAt(3).performClick();
        // assertTable also needs the overlay visible, which this click turns on.
        chooser.findViewById(R.id.darken).performClick();
        idle(200);
        assertTable(R.drawable.background_red);
        chooser.findViewById(R.id.done).performClick();
        idle(500);
        assertNull(shownFragment(BackgroundColor.class));

        // Probe.forgetGames drops the in-memory games, so the rebuilt activity has to take the
        // background from what was saved.
        controller.pause().stop().destroy();
        Probe.forgetGames();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(500);
        assertTable(R.drawable.background_red);
    }

    @Test
    public void playerNameIsSetOnTheServerAndShownInSettings() {
        launch();
        // The rename starts only once a username exists.
        assertTrue(waitFor(() -> !Utils.getUsername().isEmpty(), 10));
        View row = settingsRow(activity.getString(R.string.settings_player_name));
        row.performClick();
        idle(500);
        View dialog = shownFragment(PlayerName.class).requireView();
        ((EditText) dialog.findViewById(R.id.name)).setText("Tarantula");
        dialog.findViewById(R.id.button2).performClick();
        // The name is set asynchronously, so the test waits for the dialog to close before
        // checking.
        assertTrue(waitFor(() -> shownFragment(PlayerName.class) == null, 10));
        assertEquals("Tarantula", Utils.getUsername());
        // The row found before the change now shows the new name, so Settings updates its existing
        // view.
        assertEquals("Tarantula", ((TextView) row.findViewById(R.id.playername)).getText().toString());
    }

    @Test
    public void shareSendsTheShareText() {
        launch();
        settingsRow("shareThisApp").performClick();
        idle(200);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // With no Facebook target registered, item 3 is the generic option; clicking it must start
        // a chooser around a plain-text send of share_body.
        assertEquals("All Share Options", shadowOf(options).getItems()[3].toString()); // no Facebook here
        shadowOf(options).clickOnItem(3);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.share_body), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void facebookShareSendsThisAppsLink() {
        launch();
        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new ActivityInfo();
        facebook.activityInfo.packageName = "com.facebook.katana";
        facebook.activityInfo.name = "Composer";
        // A text/plain send target in the Facebook package makes item 0 of the share dialog the
        // Facebook option.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), facebook);
        settingsRow("shareThisApp").performClick();
        idle(200);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Facebook
        Intent send = shadowOf(activity).getNextStartedActivity();
        // The send goes straight to that package and carries this app's Play Store link instead of
        // share_body.
        assertEquals("com.facebook.katana", send.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=com.quabetra.spider", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static Bitmap drawn(Card card) {
        // Assumes the card's drawable is a BitmapDrawable; anything else throws
        // ClassCastException.
        return ((BitmapDrawable) card.getDrawable()).getBitmap();
    }

    private void assertTable(int background) {
        // The shadow drawable records the resource it was created from.
        assertEquals(background, shadowOf(((ImageView) activity.findViewById(R.id.app_background)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_background_overlay).getVisibility());
    }
}
