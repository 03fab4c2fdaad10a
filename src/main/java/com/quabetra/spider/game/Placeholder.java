/*
 * An ImageView that marks a card slot and shows a placeholder image chosen by a PLACEHOLDER_* id.
 * The constructor sets the id, which loads the image for the current card set, and registers the
 * view with the game board. facesChanged can be called again to reload the art after the card set
 * changes. The view also keeps a link to the Stack it belongs to. It offers hit tests against a
 * point or a moving card, based on its drawn position from getX/getY.
 */
package com.quabetra.spider.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.ImageView;

import com.quabetra.spider.Constants;
import com.quabetra.spider.Debugging;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.data.Preferences;
import com.quabetra.spider.helper.BitmapHelper;

import java.io.IOException;

public class Placeholder extends ImageView {
    private static final String TAG = "Placeholder";

    public static final int PLACEHOLDER_NONE = 0;
    public static final int PLACEHOLDER_A = 1;
    public static final int PLACEHOLDER_2 = 2;
    public static final int PLACEHOLDER_3 = 3;
    public static final int PLACEHOLDER_4 = 4;
    public static final int PLACEHOLDER_5 = 5;
    public static final int PLACEHOLDER_6 = 6;
    public static final int PLACEHOLDER_7 = 7;
    public static final int PLACEHOLDER_8 = 8;
    public static final int PLACEHOLDER_9 = 9;
    public static final int PLACEHOLDER_10 = 10;
    public static final int PLACEHOLDER_J = 11;
    public static final int PLACEHOLDER_Q = 12;
    public static final int PLACEHOLDER_K = 13;
    public static final int PLACEHOLDER_R = 14;
    public static final int PLACEHOLDER_X = 15;
    public static final int PLACEHOLDER_REDEAL = 16;
    public static final int PLACEHOLDER_BLANK = 17;

    private int mID;
    private Stack mStack;

    public Placeholder(Context c, int id) {
        super(c);
        setSoundEffectsEnabled(false);
        changePlaceholder(id);                  // PLACEHOLDER_*
        // Registers through the app-wide game board, so that board must exist before any
        // Placeholder is built.
        QuabetraApp.getGameBoard().addPlaceholder(this);
    }

    /**
     * Maps mID to a drawable or asset base name; any id without a case, including
     * PLACEHOLDER_NONE, gives the bare prefix placeholder_.
     */
    private String getResourceName() {
        String res = "placeholder_a";
        switch (mID) {
            case PLACEHOLDER_A:
                res = "placeholder_a";
                break;
            case PLACEHOLDER_2:
                res = "placeholder_2";
                break;
            case PLACEHOLDER_3:
                res = "placeholder_3";
                break;
            case PLACEHOLDER_4:
                res = "placeholder_4";
                break;
            case PLACEHOLDER_5:
                res = "placeholder_5";
                break;
            case PLACEHOLDER_6:
                res = "placeholder_6";
                break;
            case PLACEHOLDER_7:
                res = "placeholder_7";
                break;
            case PLACEHOLDER_8:
                res = "placeholder_8";
                break;
            case PLACEHOLDER_9:
                res = "placeholder_9";
                break;
            case PLACEHOLDER_10:
                res = "placeholder_10";
                break;
            case PLACEHOLDER_J:
                res = "placeholder_j";
                break;
            case PLACEHOLDER_Q:
                res = "placeholder_q";
                break;
            case PLACEHOLDER_K:
                res = "placeholder_k";
                break;
            case PLACEHOLDER_R:
                res = "placeholder_r";
                break;
            case PLACEHOLDER_X:
                res = "placeholder_x";
                break;
            case PLACEHOLDER_REDEAL:
                res = "placeholder_redeal";
                break;
            case PLACEHOLDER_BLANK:
                res = "placeholder_blank";
                break;
            default:
                res = "placeholder_";
                break;
        }
        return res;
    }

    public void changePlaceholder(int id) {
        mID = id;
        // PLACEHOLDER_NONE clears the image instead of loading one.
        if (mID == PLACEHOLDER_NONE) {
            setImageBitmap(null);
        }
        else {
            facesChanged(getContext(), Preferences.getCardSet());
        }
    }

    public void facesChanged(Context ctx, int cardSet) {
        int resID;
        String filename = getResourceName();
        // Card set 5 has its own placeholder art; example: PLACEHOLDER_Q becomes placeholder_q_5.
        if (cardSet == 5) {
            filename += "_5";
        }
        Bitmap bmp = null;
        if (QuabetraApp.isAmazon()) {
            // Amazon builds load the placeholder images from assets instead of drawables
            String fullFilename = (Constants.CARDCLASS_WIDTH <= 63) ? "63x94/" : "84x126/";
            fullFilename += filename + ".png";
            try {
                bmp = BitmapHelper.getInstance().getPlaceholder(ctx, fullFilename);
            } catch (IOException ex) {
                Debugging.e(TAG, "Invalid card resource, filename=" + filename);
                bmp = null;
            }
        }
        else {
            // getIdentifier returns 0 when no drawable has this name; that case is logged below
            // instead of failing.
            resID = getResources().getIdentifier(filename, "drawable", ctx.getPackageName());
            if (resID == 0) {
                Debugging.e(TAG, "Invalid card resource, filename=" + filename);
                bmp = null;
            }
            else bmp = BitmapHelper.getInstance().getPlaceholder(ctx, resID);
        }

        // On any load failure the current image is kept rather than cleared.
        if (bmp != null)
            setImageBitmap(bmp);
    }

    public void setStack(Stack stack) {
        mStack = stack;
    }

    public Stack getStack() {
        return mStack;
    }

    public void scaleAndPosition(int x, int y) {
        // Expects layout params to be set already, as on a view added to a parent. Both sizes come
        // from the shared card dimensions, so the slot matches a card.
        getLayoutParams().width = Constants.CARDCLASS_WIDTH;
        getLayoutParams().height = Constants.CARDCLASS_HEIGHT;
        setX(x);
        setY(y);
        // Needed because only the params changed; setX and setY alone do not re-measure the view.
        requestLayout();
    }

    /**
     * Hit test in parent coordinates. getX/getY include any translation, so the test follows the
     * view as drawn. Rect.contains excludes the right and bottom edges.
     */
    public boolean contains(int x, int y) {
        int pos_x = (int) getX();
        int pos_y = (int) getY();
        Rect myRect = new Rect(pos_x, pos_y, pos_x + getWidth(), pos_y + getHeight());
        return myRect.contains(x, y);
    }


    public boolean intersects(Card movingCard) {
        int card_x = (int) movingCard.getX();
        int card_y = (int) movingCard.getY();
        Rect cardRect = new Rect(card_x, card_y, card_x + movingCard.getWidth(), card_y + movingCard.getHeight());

        int pos_x = (int) getX();
        int pos_y = (int) getY();
        Rect myRect = new Rect(pos_x, pos_y, pos_x + getWidth(), pos_y + getHeight());

        // Rect.intersect shrinks myRect to the overlap when there is one. This does no harm
        // because myRect is local and only the boolean is used. Edges that merely touch do not
        // count as overlap.
        return myRect.intersect(cardRect);
    }
}
