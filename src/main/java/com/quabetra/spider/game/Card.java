package com.quabetra.spider.game;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import androidx.appcompat.widget.AppCompatImageView;

import com.quabetra.spider.Constants;
import com.quabetra.spider.Debugging;
import com.quabetra.spider.R;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;
import com.quabetra.spider.data.GameCache;
import com.quabetra.spider.data.Preferences;
import com.quabetra.spider.helper.BitmapHelper;
import com.quabetra.spider.helper.Ease;
import com.quabetra.spider.helper.EasingInterpolator;
import com.quabetra.spider.helper.SimpleAnimatorListener;

import java.io.IOException;

public class Card extends AppCompatImageView {

    private static final String TAG = "Card";

    private Card mHintCard;

    private Card mSelectedCard;

    public int rank;

    public int suit;

    private int ID;

    public int stackID;

    public Stack stack;

    public Bitmap frontBitmap;

    public Bitmap backBitmap;

    public int face = CARDCLASS_FACE_DOWN;

    private boolean _didMove;

    public static final int CARDCLASS_FACE_UP = 1;

    public static final int CARDCLASS_FACE_DOWN = 2;

    public static final int CARDCLASS_FACE_EITHER = 3;

    public static final int CARDCLASS_SUIT_SPADE = 1;

    public static final int CARDCLASS_SUIT_CLUB = 2;

    public static final int CARDCLASS_SUIT_DIAMOND = 3;

    public static final int CARDCLASS_SUIT_HEART = 4;

    public boolean selected;

    /**
     * A point representing the card's last location.
     */
    private PointF origLoc;

    /**
     * The next sibling of this card.
     */
    public Card nextCard;

    /**
     * Field initializers run for every constructor, overlays included, so an active game must
     * exist before any Card is created. Later sensitivity changes do not reach cards that already
     * exist.
     */
    private float SLOP_X = GameCache.getInstance().getActiveGame().getTapSensitivity();

    private float SLOP_Y = GameCache.getInstance().getActiveGame().getTapSensitivity();

    /**
     * Constructor to create a card view showing a single drawable, used for
     * animation and overlays.
     *
     * @param ctx
     * @param rId
     */
    private Card(Context ctx, int rId) {
        super(ctx);
        setImageResource(rId);
    }

    /**
     * Constructor for creating cards. The rank parameter starts with 1 through
     * 13, and the suit starts with CARDCLASS_SUIT_SPADE
     *
     * @param ctx   The context of the view containing this card
     * @param rank  The card's rank, 1-13
     * @param suit  The card's suit
     * @param cardSet The card set selected
     */
    public Card(Context ctx, int rank, int suit, int cardSet) {
        super(ctx);

        setSoundEffectsEnabled(false);

        this.suit = suit;
        this.rank = rank;

        // With -1 the bitmaps stay null and the card is not on the board; only rank and suit are
        // usable.
        if (cardSet == -1) {
            // No image is loaded and the card is not added to the board.
            return;
        }

        String filename = makeImageNameForRank(rank, suit, cardSet);
        if (QuabetraApp.isAmazon()) {
            String imageName = Constants.CARDCLASS_WIDTH <= 63 ? "63x94/" : "84x126/";
            imageName += filename;
            imageName += ".png";

            try {
                frontBitmap = BitmapHelper.getInstance().getFrontImage(ctx, imageName);
                // Loads the back and shows it, since a new card is face down.
                cardbackChanged();
            } catch (IOException ioe) {
                Debugging.e("CARD", "Invalid card resource, filename=" + filename);
                return;
            }

            // The card joins the board only after its front image has loaded; on failure it stays
            // off the board.
            QuabetraApp.getGameBoard().addCard(this);
        } else {
            int resourceId = ctx.getResources().getIdentifier(filename, "drawable", ctx.getPackageName());

            if (resourceId == 0) {
                Debugging.e("CARD", "Invalid card resource, filename=" + filename);
                return;
            }
            frontBitmap = BitmapHelper.getInstance().getFrontImage(ctx, resourceId);
            cardbackChanged();
            QuabetraApp.getGameBoard().addCard(this);
        }
    }

    private Card(Context ctx, String filename) throws IOException {
        super(ctx);

        String imageName = Constants.CARDCLASS_WIDTH <= 63 ? "63x94/" : "84x126/";
        imageName += filename;
        imageName += ".png";
        frontBitmap = BitmapHelper.getInstance().getFrontImage(ctx, imageName);
        setImageBitmap(frontBitmap);
    }

    /**
     * Builds names of the form "tcard_<suitCode>_<rank>_<set>". The suit codes do not follow the
     * suit constants: spade 1, heart 2, club 0, diamond 3. Spade 5 in set 2 gives "tcard_1_5_1",
     * and heart 12 in set 3 gives "tcard_2_12_3". An unknown suit is logged and its segment is
     * left out, so the later lookup fails.
     */
    public static String makeImageNameForRank(int rank, int suit, int cardSet) {
        StringBuilder sb = new StringBuilder();
        sb.append("tcard_");
        switch (suit) {
            case Card.CARDCLASS_SUIT_SPADE:
                sb.append("1_");
                break;
            case Card.CARDCLASS_SUIT_HEART:
                sb.append("2_");
                break;
            case Card.CARDCLASS_SUIT_CLUB:
                sb.append("0_");
                break;
            case Card.CARDCLASS_SUIT_DIAMOND:
                sb.append("3_");
                break;
            default:
                Debugging.e(TAG, "Invalid suit, " + suit);
                break;
        }

        sb.append(rank);

        // Ranks 2 to 10 in sets 1 and 2 share set 1's images. Aces, face cards and all other sets
        // use their own.
        if (cardSet <= 2 && rank != 1 && rank <= 10) {
            sb.append("_" + "1");
        } else {
            sb.append("_" + cardSet);
        }

        return sb.toString();
    }

    public void setID(int id) {
        this.ID = id;
    }

    @Override
    public boolean equals(Object another) {
        // Equality is by ID alone, so cards never given an ID all share 0 and compare equal.
        return (another instanceof Card && ID == ((Card) another).ID);
    }

    /**
     * The ID and selection state are not written.
     */
    public String toXmlElement() {
        String attRank = " rank=\"" + rank + "\"";
        String attSuit = " suit=\"" + suit + "\"";
        String attFace = " face=\"" + face + "\"";
        String attStackID = " stackID=\"" + stackID + "\"";

        return "<card" + attRank + attSuit + attFace + attStackID + "/>";
    }

    /**
     * Creates a card object for animation purposes.
     *
     * @param ctx
     * @param rank
     * @param suit
     * @param cardSet
     * @return
     */
    public static Card createCardForAnimation(Context ctx, int rank, int suit, int cardSet) {
        // Returns null if the image is missing or construction throws. The card is not added to
        // the board.
        String filename = makeImageNameForRank(rank, suit, cardSet);
        Card card = null;
        try {
            if (QuabetraApp.isAmazon()) {
                try {
                    card = new Card(ctx, filename);
                } catch (IOException ioe) {
                    Debugging.e("CARD", "Invalid card resource, filename=" + filename);
                }

            } else {
                int resourceId = ctx.getResources().getIdentifier(filename, "drawable", ctx.getPackageName());

                if (resourceId == 0) {
                    Debugging.e("CARD", "Invalid card resource, filename=" + filename);
                } else {
                    // This view shows the drawable directly and leaves frontBitmap and backBitmap
                    // null.
                    card = new Card(ctx, resourceId);
                }
            }
        } catch (Throwable tr) {
            Debugging.reportError(tr);
        }

        return card;
    }

    public void facesChanged(Context ctx, int cardFaces) {
        String filename = makeImageNameForRank(rank, suit, cardFaces);
        if (QuabetraApp.isAmazon()) {
            String imageName = Constants.CARDCLASS_WIDTH <= 63 ? "63x94/" : "84x126/";
            imageName += filename;
            imageName += ".png";

            try {
                frontBitmap = BitmapHelper.getInstance().getFrontImage(ctx, imageName);
                // A face-down card keeps showing its back, and the new front appears on the next
                // flip. On failure the old front stays.
                if (face == CARDCLASS_FACE_UP) {
                    flipToFace(face);
                }
            } catch (IOException ioe) {
                Debugging.e("CARD", "Invalid card resource, filename=" + filename);
            }
        } else {
            int resourceId = ctx.getResources().getIdentifier(filename, "drawable", ctx.getPackageName());

            if (resourceId == 0) {
                Debugging.e("CARD", "Invalid card resource, filename=" + filename);
            } else {
                frontBitmap = BitmapHelper.getInstance().getFrontImage(ctx, resourceId);
                if (face == CARDCLASS_FACE_UP) {
                    flipToFace(face);
                }
            }
        }
    }

    public void cardbackChanged() {
        if (QuabetraApp.isAmazon()) {
            String imageName = Constants.CARDCLASS_WIDTH <= 63 ? "63x94/" : "84x126/";
            backBitmap = BitmapHelper.getInstance().getBackImage(getContext(), imageName);
        } else {
            backBitmap = BitmapHelper.getInstance().getBackImage(getContext());
        }

        // Only a face-down card is redrawn here; a face-up one picks up the new back when flipped
        // down.
        if (face == CARDCLASS_FACE_DOWN) {
            flipToFace(face);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ID=" + ID);
        sb.append(", rank=" + rank);
        sb.append(", suit=" + suit);
        return sb.toString();
    }

    /**
     * Determines whether this card has been moved.
     *
     * @return True if this card has been moved.
     */
    public boolean didMove() {
        return _didMove;
    }

    /**
     * Sets whether this card and all of its next cards have been moved.
     *
     * @param didMove True if this card and its next cards have been moved
     */
    public void setDidMove(boolean didMove) {
        Card c = Card.this;
        while (c != null) {
            c._didMove = didMove;
            c = c.nextCard;
        }
    }

    /**
     * Determines whether this card is one rank higher than another card. An
     * ace also counts as one higher than a king.
     *
     * @param other The other card to be compared with, can be null.
     * @return True if this card is one rank higher than other, false otherwise.
     */
    public boolean isConsecutiveHigherThan(Card other) {
        // Ace over king wraps here; isKingHigherThan below does not.
        return (other != null ? ((rank == 1 && other.rank == 13) || (rank == other.rank + 1)) : false);
    }

    public boolean isKingHigherThan(Card other) {
        // Plain rank + 1, so an ace over a king is false.
        return (other != null ? (rank == other.rank + 1) : false);
    }

    /**
     * Determines whether the card is the same suit as another card. For example, if
     * the other card is queen of hearts, and this card is, say, jack of hearts,
     * this method returns true.
     *
     * @param other The other card to be compared with, can be null.
     * @return True if this card is in the same suit with other, false otherwise.
     */
    public boolean isSameSuitAs(Card other) {
        return (other != null ? suit == other.suit : false);
    }

    /**
     * Determines whether the card is the same color as another card. For example, if
     * the other card is queen of hearts, and this card is, say, jack of diamonds,
     * this method returns true.
     *
     * @param other The other card to be compared with, can be null.
     * @return True if this card is the same color as other, false otherwise.
     */
    public boolean isSameColorAs(Card other) {
        if (other != null) {
            if (other.suit == suit)
                return true;
            else if (suit == CARDCLASS_SUIT_CLUB && other.suit == CARDCLASS_SUIT_SPADE)
                return true;
            else if (suit == CARDCLASS_SUIT_SPADE && other.suit == CARDCLASS_SUIT_CLUB)
                return true;
            else if (suit == CARDCLASS_SUIT_DIAMOND && other.suit == CARDCLASS_SUIT_HEART)
                return true;
            else if (suit == CARDCLASS_SUIT_HEART && other.suit == CARDCLASS_SUIT_DIAMOND)
                return true;
        } else
            return false;

        return false;
    }

    /**
     * Selects this card and places a selection overlay at its position.
     */
    public void select() {
        selected = true;
        bringToFront();
        // The overlay is a new view at the origin, so it is placed at this card's position without
        // animation.
        mSelectedCard = new Card(getContext(), R.drawable.card_selection);
        int newX = (int) getX();
        int newY = (int) getY();
        QuabetraApp.getGameBoard().addCard(mSelectedCard);
        mSelectedCard.setPostion(newX, newY);
    }

    /**
     * Deselects this card and all of its next cards.
     */
    public void deselect() {
        selected = false;

        // Each card in the chain is raised in order, so later cards end up on top.
        bringToFront();

        if (mSelectedCard != null) {
            QuabetraApp.getGameBoard().removeView(mSelectedCard);
            mSelectedCard = null;
        }

        if (nextCard != null)
            nextCard.deselect();
    }

    /**
     * Sets the stack that this card is on. When a card moves to another stack,
     * ensure to also update this card's stack.
     *
     * @param s The Stack which this card is on
     */
    public void setStack(Stack s) {
        // A null stack is ignored, and the old stack and stackID remain.
        if (s != null) {
            stack = s;
            stackID = s.stackID;
        }
    }

    /**
     * A call to scale this view to the current card size and place it at the
     * given position.
     */
    public void scaleAndPosition(int toX, int toY) {
        // Needs layout params, so the view must already be attached.
        getLayoutParams().width = Constants.CARDCLASS_WIDTH;
        getLayoutParams().height = Constants.CARDCLASS_HEIGHT;
        setX(toX);
        setY(toY);
        requestLayout();
    }

    /**
     * The duration in ms is a speed-based base plus up to 250 for distance. Speed 50 gives a base
     * of 250, 100 gives 50 and 0 gives 450. Speed 75 gives 150, and moving half of
     * maxPossibleDistance adds 125, for 275.
     */
    public int getMoveDuration(int newX, int newY) {
        double percentage;
        percentage = Preferences.getCardSpeed() / 100f;
        double d = 0;
        if (percentage > 0.5)
            d = -(400 * (percentage - 0.5));
        else if (percentage < 0.5)
            d = 400 * (0.5 - percentage);

        int duration = 250 + (int) d;

        double currX = getX();
        double currY = getY();
        double dx = currX - newX;
        double dy = currY - newY;
        double modx = dx * dx;
        double mody = dy * dy;
        double dist = Math.sqrt(modx + mody);
        double max = QuabetraApp.getGameBoard().maxPossibleDistance();
        dist = (250 * dist) / max;
        // The compound assignment truncates the distance share to a whole int.
        duration += dist;

        return duration;
    }

    /**
     * Sets the position of this card, animated unless animations are disabled.
     *
     * @param newX The new x axis or left position of this card.
     * @param newY The new y axis or top position of this card.
     */
    public void setPostion(int newX, int newY) {
        if (Game.AnimationsDisabled) {
            setX(newX);
            setY(newY);
        } else {
            int duration = getMoveDuration(newX, newY);
            setPositionWithDuration(newX, newY, duration);
        }
    }

    /**
     * Moves this card to the given position over the given duration. A card
     * still at the origin is placed directly.
     */
    public void setPositionWithDuration(int newX, int newY, int duration) {
        // A card at exactly (0, 0) counts as never placed and jumps straight to the target. New
        // overlays rely on this, so their first setPostion is immediate.
        if ((getX() == 0 && getY() == 0) || Game.AnimationsDisabled) {
            setX(newX);
            setY(newY);
        } else {
            // Raised before start and lowered on end. startDrag refuses to run while this count is
            // nonzero.
            QuabetraApp.incrementAnimatingObjects();
            ObjectAnimator anim1 = ObjectAnimator.ofFloat(this, "x", newX);
            ObjectAnimator anim2 = ObjectAnimator.ofFloat(this, "y", newY);
            AnimatorSet set = new AnimatorSet();
            set.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    QuabetraApp.decrementAnimatingObjects();
                }
            });
            set.setInterpolator(new EasingInterpolator(Ease.SINE_IN_OUT));
            set.setDuration(duration);
            set.playTogether(anim1, anim2);
            set.start();
        }
    }

    /**
     * Sets the postion of this card to the specified point. This is simply a
     * convenience method.
     *
     * @param p The point to set this card to.
     * @see #setPostion(int, int)
     */
    public void setPostion(Point p) {
        setPostion(p.x, p.y);
    }

    /**
     * A method to flip this card to the specified face.
     *
     * @param face The face to flip to; this can be {@link #CARDCLASS_FACE_DOWN}
     *             or {@link #CARDCLASS_FACE_UP}.
     */
    public void flipToFace(int face) {
        this.face = face;

        if (face == CARDCLASS_FACE_UP) {
            setImageBitmap(frontBitmap);
        } else {
            setImageBitmap(backBitmap);
        }

    }

    /**
     * Does a flip animation from right to the specified face.
     *
     * @param newFace The face to flip to; this can be {@link #CARDCLASS_FACE_DOWN} or
     *                {@link #CARDCLASS_FACE_UP}.
     */
    public void flipAnimatedFromRightToFace(final int newFace) {
        if (newFace == face)
            return;

        // Each half of the flip lasts this long, so the whole flip takes twice as long. Speed 50
        // gives 120 ms, 100 gives 45 and 0 gives 220. The slow side adds up to 100 ms and the fast
        // side removes up to 75.
        double percentage;
        percentage = Preferences.getCardSpeed() / 100f;
        double d = 0;
        if (percentage > 0.5)
            d = -(150 * (percentage - 0.5));
        else if (percentage < 0.5)
            d = 100 * (0.5f - percentage) * 2;

        int duration = 120 + (int) d;

        Debugging.d(TAG, "flipAnimatedFromRightToFace(), duration=" + duration);

        // One increment per flip, matched only by the decrement at the end of the second half. The
        // early return above leaves the counter untouched.
        QuabetraApp.incrementAnimatingObjects();

        // The first half turns the card edge-on. The image swaps only when this half ends, so the
        // face change is never visible.
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(this, "rotationY", 0, -90);
        anim1.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                flipToFace(newFace);
            }
        });

        // The second half starts from the opposite edge and is delayed by one half's duration, so
        // the two halves run back to back.
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(this, "rotationY", 90, 0);
        anim2.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                QuabetraApp.decrementAnimatingObjects();
            }
        });

        anim1.setDuration(duration);
        anim1.setInterpolator(new EasingInterpolator(Ease.SINE_IN_OUT));
        anim1.start();

        anim2.setDuration(duration);
        anim2.setInterpolator(new EasingInterpolator(Ease.SINE_IN_OUT));
        anim2.setStartDelay(duration);
        anim2.start();
    }

    /**
     * Does a flip animation from left to the specified face.
     *
     * @param newFace The face to flip to; this can be {@link #CARDCLASS_FACE_DOWN} or
     *                {@link #CARDCLASS_FACE_UP}.
     */
    public void flipAnimatedFromLeftToFace(final int newFace) {
        if (newFace == face)
            return;

        double percentage;
        percentage = Preferences.getCardSpeed() / 100f;
        double d = 0;
        if (percentage > 0.5)
            d = -(150 * (percentage - 0.5));
        else if (percentage < 0.5)
            d = 100 * (0.5f - percentage) * 2;

        int duration = 120 + (int) d;

        QuabetraApp.incrementAnimatingObjects();

        // Mirror of the right-hand flip: it turns to +90 and comes back from -90.
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(this, "rotationY", 0, 90);
        anim1.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                flipToFace(newFace);
            }
        });

        ObjectAnimator anim2 = ObjectAnimator.ofFloat(this, "rotationY", -90, 0);
        anim2.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                QuabetraApp.decrementAnimatingObjects();
            }
        });

        anim1.setDuration(duration);
        anim1.setInterpolator(new EasingInterpolator(Ease.SINE_IN_OUT));
        anim1.start();

        anim2.setDuration(duration);
        anim2.setInterpolator(new EasingInterpolator(Ease.SINE_IN_OUT));
        anim2.setStartDelay(duration);
        anim2.start();
    }

    public void enableHint() {
        Debugging.d(TAG, "enableHint(), " + toString());
        bringToFront();
        // Margin around the hint overlay: 3 dip, or 8 on tablet layouts.
        int pad = Utils.getDIP(3.0);
        if (Utils.isTabletLayout())
            pad = Utils.getDIP(8.0);
        mHintCard = new Card(getContext(), R.drawable.hint_selection);
        int newX = (int) getX() - pad;
        int newY = (int) getY() - pad;
        QuabetraApp.getGameBoard().addCard(mHintCard);
        mHintCard.setPostion(newX, newY);
        // Grows by pad on both sides so the overlay frames the card it was offset from.
        mHintCard.getLayoutParams().width += pad * 2;
        mHintCard.getLayoutParams().height += pad * 2;

        mHintCard.animateAutoplayHint();

        // Re-raises the following cards so they stay above this one after its bringToFront.
        Card c = nextCard;
        while (c != null) {
            c.bringToFront();

            c = c.nextCard;
        }
    }

    public void clearHint() {
        Debugging.d(TAG, "clearHint(), " + toString());

        if (mHintCard != null) {
            QuabetraApp.getGameBoard().removeView(mHintCard);
            // Clearing the flag stops updates from fades still running and keeps the end listener
            // from reposting the loop.
            mHintCard.mAnimateNextCard = false;
            mHintCard = null;
        }
    }

    private boolean mAnimateNextCard;

    /**
     * Fades in over 1 s and out over 1 s, then reposts itself while mAnimateNextCard is true,
     * looping until clearHint.
     */
    private void animateAutoplayHint() {
        {
            ValueAnimator transparencyIn = ValueAnimator.ofInt(0, 255);
            transparencyIn.setDuration(1000);
            transparencyIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (mAnimateNextCard) {
                        final Integer value = (Integer) animation.getAnimatedValue();
                        setImageAlpha(value);
                    }
                }
            });

            ValueAnimator transparencyOut = ValueAnimator.ofInt(255, 0);
            transparencyOut.setDuration(1000);
            transparencyOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (mAnimateNextCard) {
                        final Integer value = (Integer) animation.getAnimatedValue();
                        setImageAlpha(value);
                    }
                }
            });
            AnimatorSet set = new AnimatorSet();
            set.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mAnimateNextCard) {
                        QuabetraApp.postRunnable(mNextCardAnimation);
                    }
                }
            });
            mAnimateNextCard = true;
            set.play(transparencyIn);
            set.play(transparencyOut).after(transparencyIn);
            set.start();
        }
    }

    private Runnable mNextCardAnimation = new Runnable() {

        @Override
        public void run() {
            animateAutoplayHint();
        }
    };

    /**
     * A simple and easy no-move animation. Uses the property animator API.
     */
    public void noMoveAnimation() {
        // The sound plays even when the shake is turned off.
        if (Preferences.isIllegalMoveSoundEnabled())
            Utils.playSound(R.raw.illegal_move);

        if (!Preferences.isIllegalMoveAnimationEnabled())
            return;

        // One increment covers the whole chain; only the last card, the one with no nextCard,
        // decrements.
        QuabetraApp.incrementAnimatingObjects();

        noMoveAnimationInternal();
    }

    /**
     * A simple and easy no-move animation. Uses the property animator API.
     */
    private void noMoveAnimationInternal() {
        float origX = getX();
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(this, "x", origX - Utils.getDIP(5.0));
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(this, "x", origX + Utils.getDIP(5.0));
        ObjectAnimator anim3 = ObjectAnimator.ofFloat(this, "x", origX);

        AnimatorSet set = new AnimatorSet();
        if (nextCard == null) {
            set.addListener(new SimpleAnimatorListener() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    QuabetraApp.decrementAnimatingObjects();
                }

            });
        } else {
            // Next cards start their shakes before this one, so the chain moves together.
            nextCard.noMoveAnimationInternal();
        }

        // The duration applies to each of the three steps (left 5 dip, right 5 dip, back), so the
        // shake takes 150 ms.
        set.setDuration(50);
        set.playSequentially(anim1, anim2, anim3);
        set.start();

        if (mSelectedCard != null) {
            QuabetraApp.incrementAnimatingObjects(); // the overlay has no next card, so its shake ends with a decrement of its own
            mSelectedCard.noMoveAnimationInternal();
        }
    }

    /**
     * Determines whether a point intersects this card.
     *
     * @param x The x axis point to compare with this card.
     * @param y The y axis point to compare with this card.
     * @return True if x and y intersects this card, false otherwise.
     */
    public boolean contains(int x, int y) {
        int left = (int) getX();
        int top = (int) getY();
        // Uses the view's current x and y, so translations and running animations are taken into
        // account.
        Rect r = new Rect(left, top, left + getWidth(), top + getHeight());
        return r.contains(x, y);
    }

    /**
     * Determines whether another card intersects this card.
     *
     * @param other The card which this card is to compare with.
     * @return True if other intersects this card, false otherwise.
     */
    public boolean intersects(Card other) {

        int otherLeft = (int) other.getX();
        int otherTop = (int) other.getY();

        int thisTop = (int) getY();
        int thisLeft = (int) getX();

        Rect otherR = new Rect(otherLeft, otherTop, otherLeft + other.getWidth(), otherTop + other.getHeight());

        Rect thisR = new Rect(thisLeft, thisTop, thisLeft + getWidth(), thisTop + getHeight());

        // Cards that only share an edge do not count as intersecting. intersect changes thisR, but
        // thisR is local.
        return thisR.intersect(otherR);
    }

    public void initializeDrag() {
        // A waste-stack card with cards below it cannot be dragged. origLoc keeps its previous
        // value, which may be null, so endDrag may return early.
        if (nextCard != null && stack.isWasteStack)
            return;

        // Records every chained card's start position so each can return to it.
        origLoc = new PointF(getX(), getY());

        setDidMove(false);

        if (nextCard != null)
            nextCard.initializeDrag();
    }

    /**
     * Brings this card and its next cards to the front at the start of a drag.
     */
    public void startDrag() {
        if (nextCard != null && stack.isWasteStack)
            return;

        // No drag starts while any tracked animation is running.
        if (QuabetraApp.isAnimating())
            return;

        Debugging.d(TAG, "startDrag()," + toString());

        // Clears selection from the stack's bottom card down, not just from this card.
        if (selected)
            stack.bottomCard.deselect();

        bringToFront();

        if (nextCard != null)
            nextCard.startDrag();
    }

    /**
     * Called when the user lifts the finger of a selected card. This method
     * calculates whether the card is in the slop bounding box, sets this card's
     * x and y axis if yes, else animates the card to the originating location.
     * <p>
     * This method is recursively called on this card's next cards.
     *
     * @param touchX
     * @param touchY
     * @see #_endDrag(float, float, boolean)
     */
    public void endDrag(float touchX, float touchY) {
        Debugging.d(TAG, "endDrag()," + toString());
        if (origLoc == null)
            return;

        float deltaX = Math.abs(touchX - origLoc.x);

        float deltaY = Math.abs(touchY - origLoc.y);

        // The slop decision is made once, from this card, and passed down the chain.
        boolean passSlop = deltaX > SLOP_X || deltaY > SLOP_Y;

        _endDrag(touchX, touchY, passSlop);
    }

    private void _endDrag(float touchX, float touchY, boolean passSlop) {
        Debugging.d(TAG, "_endDrag()," + toString());
        bringToFront();
        if (origLoc == null) {
            Debugging.e(TAG, "origLoc == null!");
            return;
        }

        // Within slop the gesture counts as a tap and the cards snap back without animation.
        // Beyond slop, a card not moved elsewhere glides back in 300 ms; a moved card is left
        // where it is.
        if (!passSlop) {
            setX(origLoc.x);
            setY(origLoc.y);
        } else if (!didMove()) {
            Debugging.d(TAG, "animat to x=" + origLoc.x + ", y=" + origLoc.y);
            ObjectAnimator anim1 = ObjectAnimator.ofFloat(this, "x", origLoc.x);
            ObjectAnimator anim2 = ObjectAnimator.ofFloat(this, "y", origLoc.y);
            AnimatorSet set = new AnimatorSet();
            set.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    QuabetraApp.decrementAnimatingObjects();
                }
            });
            set.setDuration(300);
            set.setInterpolator(new EasingInterpolator(Ease.SINE_OUT));
            set.playTogether(anim1, anim2);
            set.start();
            QuabetraApp.incrementAnimatingObjects();
        }

        // Offsets by the stack's face-up spacing so each next card is measured against its own
        // origin.
        if (nextCard != null)
            nextCard._endDrag(touchX + stack.faceUpDisplaceX, touchY + stack.faceUpDisplaceY, passSlop);
    }
}
