/*
 * Runs the Android view layer of a game whose state lives in native code, drawn in a full-screen
 * PopupWindow over a NativeActivity. showUI must run first: it inflates the popup and polls
 * getIniOK every 10 ms, then calls initLayout once to build the views and attach the touch
 * listener. Picking a scene reloads the native scene, rebuilds the minimap and starts a 100 ms
 * UI-thread timer. On each tick, onTimerTick reads the phase from getState and moves the game
 * through identity, movement, accusation, voting and result phases, calling native setters as it
 * goes. Methods that other threads may call post their view work through runOnUiThread, and the
 * pause and resume callbacks stop and restart the timer.
 */
package among.us.jwork;

import android.app.NativeActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Native getters read the engine's phase, timers, positions and roles, and native setters write
 * them back. Phases are compared against the ids returned by getters such as getTalkingS and
 * getVotingS, not against Java constants.
 */
public class jworkNativeActivity extends NativeActivity {
    public native int getState();
    public native int getVotedResultS();
    public native boolean getIniOK();
    public native int getKillingS();
    public native int getGameOverS();
    public native int getNoteIdentityS();
    public native int getVotingS();
    public native int getTalkingS();
    public native int getTalkedS();
    public native int getMaxActionTime();
    public native int getTimeAcc();
    public native int getTimeDec();
    public native int getNoteTime();
    public native boolean getTimerContr();
    public native String getVoteStr();
    public native boolean getVoteValid();
    public native float getPlayerCoolDelay();
    public native int getTaskTime();
    public native int getTaskObjsSize();
    /**
     * Called only with task indexes from 0 to getTaskObjsSize() - 1; true marks a finished task.
     */
    public native boolean getTaskFine(int i);
    public native int getGoodArrSize();
    /**
     * Maps a position 0 to getGoodArrSize() - 1 in the innocent list to a role id, which is then
     * used with getPos.
     */
    public native int getGoodId(int i);
    public native boolean getIsAllTaskFine();
    public native float getScrW();
    public native float getScrH();
    public native int getRoleNum();
    /**
     * With y false this returns the x coordinate and with y true the y coordinate; getTaskPos uses
     * the same convention.
     */
    public native float getPos(int i, boolean y);
    public native float getTaskPos(int i, boolean y);
    public native int getRoleColor(int i);
    public native int getColorNum();
    public native int getColorArrColor(int i);
    public native int getIdentityTime();
    public native boolean getIsSpy(int i);
    public native int getNullPosY();
    public native int getKillerId();
    public native float getTargetDistSq();
    public native float getKillCoolTimeLong();
    public native float getReportCoolTimeLong();
    public native boolean getAlive(int i);
    public native boolean getPlayerRepairing();
    public native String getRoleText(int i);
    /**
     * Index 0 goes to setRotation, so it is read as degrees; indexes 1 and 2 are x and y offsets
     * given as fractions of mapPx.
     */
    public native float getMapMatrix(int i);
    public native float getMapOrigin();
    public native float getMapSize();
    public native int getPlayerId();
    /**
     * Called by setKillGoodUI on the UI thread before the Java views switch to the meeting table.
     */
    public native void cppSetKillGoodUI(boolean end, boolean seeKilling, int killerId, int goodId, float killX, float killY, float endX);
    /**
     * advanceState calls this once per tick; a true result lets the talking or voting phase end
     * before its full time runs out.
     */
    public native boolean cppActLoop();
    /**
     * advanceState marks a death only when the returned id is >= 0; getVoteValid decides which
     * result text is shown.
     */
    public native int cppVote();
    public native void cppNoteKill();
    public native void cppReset();
    public native void setAvoidQuakeRenderContr();
    public native void setClearScreenRenderContr();
    public native void setTimeAcc(int timeAcc);
    public native void setTimeDec(int timeDec);
    public native void setTimerContr(boolean timerContr);
    public native void setDie(int i);
    public native void setPlayerCoolDelay(float coolDelay);
    public native void setTaskTime(int taskTime);
    public native void setState(int state);
    public native void reLoadScene(int i);
    public native void playerKill(int i);
    public native void setPlayerTask(int i);
    public native void setNeedHide(int i, boolean a);
    public native void setPlayerActed(boolean a);
    public native void setPlayerSelectedId(int i);
    public native void setPlayerAdviseId(int i);
    public native void touchMove(float x);
    public native void setPlayerColorId(int c);
    public native void setAndroidVersion(int version);
    public native void setMoveDown(boolean a);
    public native void clearActedResetDelay();
    public native void clearRoleTexts();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    static {
        // The static initializer runs when the class loads, so the library is present before any
        // native method is called.
        System.loadLibrary("jworkNativeActivity");
    }
    /**
     * Stays null until showUI inflates the popup; initLayout reads its width, so it must run after
     * that.
     */
    RelativeLayout baseView = null;
    RelativeLayout rootLayout;
    RelativeLayout gameLayer;
    /**
     * The five role lists are filled together in one loop in initLayout, so index i in each of
     * them refers to role i.
     */
    ArrayList<jButton> roleButtons = new ArrayList<>();
    ArrayList<jLabel> numberLabels = new ArrayList<>();
    ArrayList<jLabel> killLabels = new ArrayList<>();
    ArrayList<jLabel> diedLabels = new ArrayList<>();
    ArrayList<jLabel> roleTextLabels = new ArrayList<>();
    TextView voteText;
    jLabel titleLabel;
    jLabel timeLabel;
    jLabel timerLabel;
    jLabel resultLabel;
    /**
     * Side of the square minimap in pixels, a third of screenH; map coordinates are scaled into
     * it.
     */
    int mapPx;
    RelativeLayout mapLayer;
    jButton passButton;
    jButton replayButton;
    jButton exitButton;
    jLabel reportCoolLabel;
    jLabel killCoolLabel;
    jButton identityButton;
    jButton speakerButton;
    RelativeLayout moveLayer;
    RelativeLayout sceneLayer;
    bloodBar taskBar;
    bloodBar repairBar;
    ImageView winImage;
    ImageView voteMarker;
    ImageView colorMarker;

    /**
     * Indexed by role id in text such as "You are ①", so it covers role ids 0 to 8.
     */
    String[] numberNames = {"①","②","③","④","⑤","⑥","⑦","⑧","⑨"};

    final float defaultAlpha = 0.75f;
    /**
     * argbColor truncates each channel, so colorGrey is 0.75*255=191 (0xBF) alpha and 0.25*255=63
     * (0x3F) per colour: 0xBF3F3F3F.
     */
    final int colorGrey = argbColor(0.25,0.25,0.25,0.75);
    final int colorDarkGrey = argbColor(0.25,0.25,0.25,0.5);
    final int colorBlack = argbColor(0, 0, 0, 0.5);
    final int colorBlue = argbColor(0.3, 0.5, 0.9, 1);
    final int colorGreen = argbColor(0.2, 0.7, 0.5, 1);
    final int colorPurple = argbColor(0.7, 0.2, 0.5, 1);
    final int colorYellow = argbColor(0.9, 0.7, 0.1, 1);
    final int colorRed = argbColor(1, 0.1, 0.1, 1);
    final int colorPanel = 0xff0ca4c2; // ARGB

    /**
     * Role rows are spaced by roleSize * scaleFactor, which leaves a gap of 10% of roleSize; the
     * vote marker uses the same factor, so it is 10% larger than a role button.
     */
    final float scaleFactor = 1.1f;
    /**
     * Pitch multiplier for the colour buttons, and the horizontal shift between the identity and
     * speaker buttons.
     */
    final float spacingFactor = 1.2f;

    /**
     * Key under which the chosen colour index is stored in the "data" preferences; initLayout
     * reads it back with -1 as the missing value.
     */
    final String prefKey = "playerColorKey";
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    float density;
    int playerId;
    float screenW, screenH;
    float colorButtonSize;
    float colorStartX;

    /**
     * Last x of the right-half pointer; each ACTION_MOVE sends only the difference to touchMove
     * and then stores the new x.
     */
    float touchX;
    /**
     * Vote marker inset: the marker is drawn this far above and left of the role button it frames.
     */
    float markerOffset;
    AdView adView;
    InterstitialAd interstitialAd;
    Timer timer;
    TimerTask timerTask;

    /**
     * Created once in showUI; the dismiss listener shows it again, so the overlay stays up.
     */
    PopupWindow popup = null;
    View popupView = null;
    RelativeLayout popupRoot = null;

    /**
     * A RelativeLayout that adds itself to parent at the given position and size and fills it with
     * one centred bold TextView.
     */
    class jLabel extends RelativeLayout {
        public TextView textView;
        public jLabel(Context context, RelativeLayout parent, String text, float x,float y,float width,float height, float wordSize, int colorText, int colorLabel) {
            super(context);
            parent.addView(this, new FrameLayout.LayoutParams((int) width, (int) height));
            setX(x);
            setY(y);
            setBackgroundColor(colorLabel);
            // wordSize is in pixels; addTextView converts it for setTextSize.
            textView = addTextView(this, text, 0,0, width, height, wordSize, colorText, 0);
            // Lowers the text to roughly centre it vertically, e.g. height 70 and wordSize 30 give
            // an offset of 10 px.
            textView.setY((height - wordSize) / 4);
        }

        public CharSequence getText() {
            return textView.getText();
        }

        public void setText(String text) {
            textView.setText(text);
        }

        public void setTextColor(int c) {
            textView.setTextColor(c);
        }
    }
    /**
     * A pressable panel, either plain coloured or showing an image, with a half-transparent dark
     * cover that appears while it is pressed.
     */
    class jButton extends RelativeLayout {
        public ImageView image;
        public RelativeLayout cover;

        public jButton(Context context, RelativeLayout parent, float x,float y,float width,float height, int colorButton) {
            super(context);
            ini(context, parent, x, y, width, height);
            setBackgroundColor(colorButton);
        }

        public jButton(Context context, RelativeLayout parent, int imageId, float x,float y,float width,float height) {
            super(context);
            ini(context, parent, x, y, width, height);
            image = addImage(this, imageId, 0,0,  width, height);
            // ini added the cover before the image, which put the image on top, so the cover is
            // moved back to the front.
            cover.bringToFront();
        }

        public void bringCoverToFront() {
            cover.bringToFront();
        }

        /**
         * Used for buttons that rootLayout's touchListener handles by hit testing, so the button
         * itself neither takes clicks nor shows its cover.
         */
        public void disableTouchClick() {
            setClickable(false);
            setOnTouchListener(null);
        }

        void ini(Context context, RelativeLayout parent, float x, float y, float width, float height) {
            parent.addView(this, new FrameLayout.LayoutParams((int) width, (int) height));
            setX(x);
            setY(y);
            cover = new RelativeLayout(context);
            addView(cover, new FrameLayout.LayoutParams((int) width, (int) height));
            cover.setBackgroundColor(0x80000000); // ARGB
            cover.setVisibility(View.INVISIBLE);
            // touchBtn only toggles the cover. It returns false so the click listener still gets
            // the event.
            setOnTouchListener(touchBtn);
        }

        OnTouchListener touchBtn = new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    cover.setVisibility(View.VISIBLE);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    cover.setVisibility(View.INVISIBLE);
                }
                return false;
            }
        };
    }
    /**
     * Progress bar drawn over a frame image; the inner bar is inset by 12% of the height on every
     * side and shrinks from the right.
     */
    class bloodBar extends RelativeLayout {
        ImageView border;
        float width,height,blank,barW;
        RelativeLayout bar;

        public bloodBar(Context context, RelativeLayout parent, float x,float y,float w,float h) {
            super(context);
            width = w;
            height = h;
            parent.addView(this, new FrameLayout.LayoutParams((int) width, (int) height));
            setX(x);
            setY(y);
            setBackgroundColor(0);
            border = addImage(this,R.drawable.jdt, 0,0, width,height);
            // For a height of 70 the margin is 8.4 px, so the bar is width - 16.8 px wide.
            blank = height * 0.12f;
            bar = new RelativeLayout(context);
            barW = width - blank * 2;
            addView(bar, new FrameLayout.LayoutParams((int) barW, (int)(height - blank*2)));
            bar.setBackgroundColor(0xff00ff00); // ARGB
            bar.setX(blank);
            bar.setY(blank);

        }

        /**
         * setScaleX scales around the view centre, so x is moved by 0.5*(d-1)*barW to keep the
         * left edge at blank. With barW 200 and d 0.25 the bar is 50 px wide, and x = blank - 75
         * puts its left edge back at blank.
         */
        public void setBlood(float d) {
            bar.setScaleX(d);
            bar.setX(blank + 0.5f * (d-1) * barW);
        }

        public void setColor(int c) {
            bar.setBackgroundColor(c);
        }
    }

    /**
     * Stretches the drawable with FIT_XY to exactly width by height and places it at x,y inside
     * parent.
     */
    ImageView addImage(RelativeLayout parent, int imageId, float x,float y,float width,float height) {
        ImageView im = new ImageView(this);
        parent.addView(im, (int)width, (int)height);
        im.setX(x);
        im.setY(y);
        im.setScaleType(ImageView.ScaleType.FIT_XY);
        im.setImageResource(imageId);
        return im;
    }
    
    TextView addTextView(RelativeLayout parent, String text, float x,float y,float width,float height, float wordSize, int colorText, int colorLabel) {
        TextView textView = new TextView(this);
        textView.setText(text);
        parent.addView(textView, (int)width, (int)height);
        textView.setX(x);
        textView.setY(y);
        // wordSize is in pixels; setTextSize expects scaled units, so dividing by density gives
        // pixel-accurate text when the user font scale is 1.
        textView.setTextSize(wordSize / density);
        textView.setTextColor(colorText);
        textView.setBackgroundColor(colorLabel);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        textView.setTypeface(null, Typeface.BOLD);
        return textView;
    }

    /**
     * Builds every view once; it needs baseView measured, popupView inflated and the native side
     * initialised. Layer order matters: moveLayer, then gameLayer, then the exit button on
     * rootLayout, and sceneLayer last on baseView so it covers the game at start.
     */
    void initLayout() {
        prefsEditor = (prefs = getSharedPreferences("data" ,Context.MODE_PRIVATE)).edit();
        density = getResources().getDisplayMetrics().density;
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // Takes the larger of the display width and the measured base view width.
        screenW = Math.max(size.x,baseView.getWidth());
        // The height comes from the native side, not from the display, so layout and rendering
        // share the same value.
        screenH = getScrH();

        // screens at least as high as 16:9 get larger role buttons and no side margin
        boolean isTallScreen = getScrH() / getScrW() >= 9.0f / 16;
        // Base unit for the button sizes; on a 1080 px high screen it is 168.75 px, or about 133.5
        // px on the tall-screen branch.
        float buttonSize0 = screenH * 0.15625f;
        float roleSize = 0.83f * buttonSize0;
        float titleTop = 0.14f * buttonSize0;
        float sideMargin;
        if (isTallScreen) {
            buttonSize0 = screenH * 0.12362637f;
            roleSize = 0.98f * buttonSize0;
            titleTop = 0.43f * buttonSize0;
            sideMargin = 0;
        } else {
            sideMargin = 20;
        }
        float labelHeight = roleSize * 0.7f;
        // With scaleFactor 1.1 the gap is 10% of roleSize, e.g. 14 px for a 140 px role button.
        float roleGap = roleSize * (scaleFactor - 1);
        float rolesTop = titleTop + labelHeight;
        // One row pitch per role minus the trailing gap; 6 roles of 140 px give 6*154 - 14 = 910
        // px.
        float rolesHeight = getRoleNum() * roleSize * scaleFactor - roleGap;
        float rightWidth = rolesHeight - roleSize - roleGap;
        float rolesLeft = (screenW - roleSize - roleGap - rightWidth) / 2;
        float middleLeft = rolesLeft + roleSize + roleGap;
        float killMarkHeight = buttonSize0 * 0.25f;
        float rolesWordSize = roleSize * 0.482f;
        mapPx = (int)(screenH/3.0f);
        rootLayout = addFullLayer(baseView);
        // Keeps the task bar at a 428:70 width-to-height ratio across the map width.
        float barHeight = mapPx * 70.0f / 428.0f;
        taskBar = new bloodBar(this,rootLayout,0,0,mapPx,barHeight);
        // The timer text sits over the task bar, raised by 10% of the bar height.
        timerLabel = addLabel(rootLayout,"",0,-barHeight * 0.1f, mapPx,barHeight,barHeight * 0.8f, 0xffffffff);
        timerLabel.setAlpha(defaultAlpha);
        float repairWidth = screenH / 2, repairHeight = 70.0f * repairWidth / 428.0f;
        repairBar = new bloodBar(this,rootLayout,(screenW - repairWidth) / 2,(screenH - repairHeight) / 2,repairWidth,repairHeight);
        repairBar.setVisibility(View.INVISIBLE);
        // addFullLayer made the layer clickable; that is switched off so touches fall through to
        // rootLayout's touchListener.
        moveLayer = addFullLayer(rootLayout);
        moveLayer.setClickable(false);
        RelativeLayout mapFrame = addPositionedLayer(moveLayer,mapPx, mapPx,0,barHeight * 1.1f);
        // frameMove translates and rotates mapLayer inside this frame; the clip keeps the map
        // inside the square below the task bar.
        mapFrame.setClipBounds(new Rect(0,0,mapPx,mapPx));
        mapLayer = addLayer(mapFrame,mapPx, mapPx);
        float arrowSize = mapPx / 8.0f;
        // The arrow is added after mapLayer, so it stays centred and drawn above the moving map.
        addImage(mapFrame,R.drawable.dtjt,(mapPx-arrowSize)/2,(mapPx-arrowSize)/2,arrowSize,arrowSize);
        float border = 0.003f * buttonSize0;
        // By default the identity button sits on the bottom edge, three base units from the right.
        // On tall screens it moves to two units from the right and half a unit up.
        float identityLeft = screenW - sideMargin - buttonSize0 * 3;
        float identityTop = screenH - buttonSize0;
        // The cooldown label is larger than the button by border on each side and is placed to
        // cover it exactly.
        float killLeft = identityLeft - border;
        float killTop = identityTop - border;
        float killSize = buttonSize0 + border * 2;
        if (isTallScreen) {
            identityLeft = screenW - sideMargin - buttonSize0 * 2;
            identityTop = screenH - buttonSize0 * 1.5f;
            killTop = identityTop - border;
            killLeft = identityLeft - border;
        }
        identityButton = addImageButton(moveLayer, null, R.drawable.jian,  identityLeft,identityTop, buttonSize0,buttonSize0);
        identityButton.disableTouchClick();
        identityButton.setAlpha(defaultAlpha);
        float coolWordSize = buttonSize0 / 3;
        killCoolLabel = addLabel(moveLayer,"5",killLeft,killTop,killSize,killSize,coolWordSize,0xffffffff);
        killCoolLabel.setBackgroundColor(colorBlack);
        killCoolLabel.setVisibility(View.INVISIBLE);
        float speakerShift = buttonSize0 * spacingFactor;
        speakerButton = addImageButton(moveLayer, null, R.drawable.kuoyinqi, identityLeft - speakerShift,identityTop,buttonSize0,buttonSize0);
        speakerButton.disableTouchClick();
        speakerButton.setAlpha(defaultAlpha);
        reportCoolLabel = addLabel(moveLayer,"5",killLeft - speakerShift,killTop,killSize,killSize,coolWordSize,0xffffffff);
        reportCoolLabel.setBackgroundColor(colorBlack);
        reportCoolLabel.setVisibility(View.INVISIBLE);
        // Added after moveLayer, so the meeting table draws above the movement controls; it is
        // also made non-clickable so touches reach rootLayout.
        gameLayer = addFullLayer(rootLayout);
        gameLayer.setClickable(false);
        // On rootLayout rather than a sub-layer, so it stays visible whichever of moveLayer or
        // gameLayer is shown.
        exitButton = addImageButton(rootLayout, null, R.drawable.tuichu, screenW - sideMargin - buttonSize0, 0,buttonSize0,buttonSize0);
        exitButton.disableTouchClick();
        exitButton.setAlpha(defaultAlpha);

        markerOffset = roleSize * 0.05f;
        float markerSize = roleSize * scaleFactor;
        // Starts at the first row; roleClickListener moves it vertically to the chosen role.
        voteMarker = addImage(gameLayer,R.drawable.fangkuang,rolesLeft - markerOffset,rolesTop - markerOffset,markerSize,markerSize);
        float edge = roleSize * 0.0016f;
        for(int i = 0;i<getRoleNum();i++) {
            float rowTop = rolesTop + i * roleSize * scaleFactor;
            // The role index becomes the button id, which roleClickListener reads back with
            // view.getId().
            roleButtons.add(addButton(gameLayer, roleClickListener, rolesLeft,  rowTop , roleSize, roleSize, colorPanel, i,1,""));
            addButtonCover(roleButtons.get(i), roleSize);
            float diedSize = roleSize + edge * 2;
            float labelWordSize = roleSize * 0.3f;
            diedLabels.add(addColoredLabel(gameLayer,"Died",rolesLeft - edge,rowTop - edge,diedSize,diedSize, labelWordSize,0xffffffff,colorDarkGrey));
            // Moves "Died" down by the word size so it sits below the top strip added by
            // addButtonCover.
            diedLabels.get(i).textView.setY(labelWordSize);
            diedLabels.get(i).textView.setTypeface(null,Typeface.NORMAL);
            // Puts the small number and kill marks in the bottom corners of each role button,
            // number on the left and "K" on the right.
            float markTop = rowTop + roleSize - killMarkHeight + edge;
            numberLabels.add(addColoredLabel(gameLayer,String.format("%d",i+1),rolesLeft - edge,markTop, killMarkHeight,killMarkHeight, killMarkHeight * 0.8f,0xffffffff,colorBlue));
            killLabels.add(addColoredLabel(gameLayer,"K",rolesLeft + edge + roleSize - killMarkHeight,markTop,killMarkHeight,killMarkHeight,killMarkHeight * 0.8f,0xffffffff,colorPurple));
            roleTextLabels.add(addColoredLabel(gameLayer,"",middleLeft,rowTop,rightWidth,roleSize,rolesWordSize,0xffffffff,colorGrey));
            roleTextLabels.get(i).textView.setTypeface(null,Typeface.NORMAL);
        }
        titleLabel = addLabel(gameLayer,"",middleLeft,titleTop - labelHeight * 0.1f,rightWidth,labelHeight,rolesWordSize,0xffffffff);
        timeLabel = addLabel(gameLayer,"5s",rolesLeft,titleTop,roleSize,labelHeight,rolesWordSize * 0.75f,0xffffffff);
        // Fills the whole text column in the same place as roleTextLabels; setRoleTextsVisible
        // shows one or the other.
        voteText = addTextView(gameLayer,"",middleLeft,rolesTop,rightWidth,rolesHeight,rolesWordSize,0xffffffff, colorGrey);
        float halfButton = buttonSize0 / 2;
        resultLabel = addLabel(gameLayer,"",middleLeft,rolesTop + halfButton,rightWidth,roleSize,rolesWordSize,0xffffffff);
        float winSize = buttonSize0 * 1.5f;
        winImage = addImage(gameLayer, R.drawable.ye, middleLeft + (rightWidth - winSize) / 2, rolesTop + 1.25f * buttonSize0, winSize, winSize);
        // Two role widths, or less when the space right of the text column, minus two gaps, is
        // narrower.
        float passButtonWidth = Math.min(roleSize * 2, screenW - middleLeft - rightWidth - roleGap * 2);
        // Centres the pass button in the space to the right of the text column, level with the
        // last role row.
        float passLeft = middleLeft + rightWidth + (screenW - middleLeft - rightWidth) / 2 - passButtonWidth / 2;
        float passTop = rolesTop + (getRoleNum() - 1) * roleSize * scaleFactor;
        passButton = addButton(gameLayer, null,passLeft,passTop,passButtonWidth,roleSize,colorPanel,0 ,rolesWordSize,"Pass");
        passButton.disableTouchClick();
        // Takes the same rectangle as passButton but sits on rootLayout; it becomes visible only
        // through showResult.
        replayButton = addButton(rootLayout, replayClickListener,passLeft,passTop,passButtonWidth,roleSize,colorPanel,0 ,rolesWordSize,"Replay");

        sceneLayer = addFullLayer(baseView);
        sceneLayer.setBackgroundColor(argbColor(0.2,0.2,0.2,1));
        float scenesButtonWidth = buttonSize0 * 2;
        // The ids 0, 1 and 2 are passed to reLoadScene and select the map drawables dt0 to dt2.
        addButton(sceneLayer, sceneClickListener,screenW/2 - 4 * buttonSize0,screenH/2 + halfButton,scenesButtonWidth,buttonSize0,colorPanel,0,rolesWordSize,"Scene1");
        addButton(sceneLayer, sceneClickListener,(screenW - scenesButtonWidth) / 2,screenH/2 + halfButton,scenesButtonWidth,buttonSize0,colorPanel,1,rolesWordSize,"Scene2");
        addButton(sceneLayer, sceneClickListener,screenW/2 + scenesButtonWidth,screenH/2 + halfButton,scenesButtonWidth,buttonSize0,colorPanel,2,rolesWordSize,"Scene3");

        // n buttons at a pitch of 1.2 sizes plus one 0.2 gap fill the width: for a 2000 px width,
        // 8 colours and no margin, the size is 2000 / 9.8 ≈ 204 px with a 40.8 px leading gap.
        colorButtonSize = (screenW - sideMargin * 2) / (getColorNum() * spacingFactor + spacingFactor - 1);
        float colorLeft = sideMargin + (spacingFactor - 1) * colorButtonSize;
        for(int i=0;i<getColorNum();i++) {
            jButton b = addButton(sceneLayer, colorClickListener,colorLeft + colorButtonSize * spacingFactor * i,screenH/2 - colorButtonSize - halfButton,colorButtonSize,colorButtonSize,getColorArrColor(i), i,1,"");
            addButtonCover(b, colorButtonSize);
        }
        float colorMarkerDepth = colorButtonSize * 0.05f;
        // The marker frame is 10% larger and starts 5% of a button before the first button;
        // setPlayerColor shifts it by one pitch per index.
        colorStartX = colorLeft - colorMarkerDepth;
        float colorMarkerSize = colorButtonSize * 1.1f;
        colorMarker = addImage(sceneLayer, R.drawable.colorframe,colorStartX,screenH/2 - colorButtonSize - halfButton - colorMarkerDepth ,colorMarkerSize,colorMarkerSize);
        // With no saved colour a random one is chosen; randomInt is never negative, so the modulo
        // gives a valid index.
        int colorId = prefs.getInt(prefKey, -1);
        if(colorId == -1) {
            colorId = randomInt() % getColorNum();
        }
        setPlayerColor(colorId);

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // popupView comes from showUI, so this lookup also depends on showUI having run.
        adView = popupView.findViewById(R.id.adView);
        if (!checkAdIds()) {
            finish();
        }
        // Scales the 50 dp banner so its height matches the base unit of 0.15625 * screenH; with
        // screenH 1080 and density 3 the scale is 168.75 / 150 = 1.125.
        float adScale = screenH * 0.15625f / (density * 50);
        if(adView != null) {
            adView.setScaleX(adScale);
            adView.setScaleY(adScale);
            // Scaling grows the banner around its centre; shifting it down by half the added
            // height (9.375 px in the example) keeps its top at 0.
            adView.setY(density * 50 * (adScale - 1) / 2);
            adView.bringToFront();
            loadBanner();
        }
        // The interstitial is requested even when no banner view was found.
        loadInterstitial();
    }

    RelativeLayout addFullLayer(RelativeLayout parent) {
        return addLayer(parent, screenW, screenH);
    }

    RelativeLayout addPositionedLayer(RelativeLayout parent, float width, float height, float x, float y) {
        RelativeLayout layer = addLayer(parent, width, height);
        layer.setX(x);
        layer.setY(y);
        return layer;
    }

    /**
     * New layers are transparent and clickable; callers that need touches to pass through switch
     * clickable off.
     */
    RelativeLayout addLayer(RelativeLayout parent, float width, float height) {
        RelativeLayout layer = new RelativeLayout(this);
        parent.addView(layer, new FrameLayout.LayoutParams((int) width, (int) height));
        layer.setBackgroundColor(0);
        layer.setClickable(true);
        return layer;
    }

    /**
     * i becomes the view id that the scene, role and colour listeners read; the label fills the
     * button and is centred.
     */
    jButton addButton(RelativeLayout parent, View.OnClickListener ocl, float x,float y,float width,float height, int colorButton, int i, float wordSize , String label) {
        jButton b = new jButton(this, parent,x,y,width,height,colorButton);
        addLabel(b,label,0,0,width,height, wordSize,0xffffffff);
        b.setId(i);
        b.setOnClickListener(ocl);
        return b;
    }

    jButton addImageButton(RelativeLayout parent, View.OnClickListener ocl, int imageId, float x,float y,float width,float height) {
        jButton b = new jButton(this, parent, imageId, x, y, width, height);
        b.setOnClickListener(ocl);
        return b;
    }

    jLabel addLabel(RelativeLayout parent, String text, float x,float y,float width,float height,float wordSize, int colorText) {
        return new jLabel(this,parent,text,x,y,width,height,wordSize,colorText, 0);
    }

    jLabel addColoredLabel(RelativeLayout parent, String text, float x,float y,float width,float height,float wordSize, int colorText, int colorLabel) {
        return new jLabel(this,parent,text,x,y,width,height,wordSize,colorText, colorLabel);
    }



    /**
     * Each channel must be in 0..1 and is truncated to 0..255; alpha 1 shifted into the top byte
     * gives a negative int, which is still a valid ARGB value.
     */
    int argbColor(double r,double g,double b,double a) {
        return (((int)(a * 255)) << 24) | (((int)(r * 255)) << 16) | (((int)(g * 255)) << 8) | (int)(b * 255);
    }

    /**
     * Clears only the Java labels; the native role texts are cleared separately with
     * clearRoleTexts.
     */
    void clearLabels() {
        for(int i = 0;i<getRoleNum();i++) {
            roleTextLabels.get(i).setText("");
        }
    }

    /**
     * Switches to the meeting table after a report or the end of a game. With end false it plays
     * the kill sound, asks for accusations and offers Pass to a living player. With end true it
     * only hides Pass and updates the dead roles.
     */
    public void setKillGoodUI(final boolean end, final boolean seeKilling, final int killerId, final int goodId, final float killX, final float killY, final float endX) {
        runOnUiThread(new Runnable() {
            public void run() {
                cppSetKillGoodUI(end, seeKilling,killerId,goodId,killX,killY,endX);
                passButton.setVisibility(View.INVISIBLE);
                if (!end) {
                    playSoundId(killSoundId);
                    titleLabel.setText("Click avatar to accuse");
                    setRoleTextsVisible(true);
                    if (getAlive(playerId)) {
                        passButton.setVisibility(View.VISIBLE);
                    }
                }
                // Each dead role is hidden in the scene and covered with its "Died" label.
                for (int i = 0; i < getRoleNum(); i++) {
                    if (!getAlive(i)) {
                        setNeedHide(i, true);
                        diedLabels.get(i).setVisibility(View.VISIBLE);
                    }
                }
                moveLayer.setVisibility(View.INVISIBLE);
                gameLayer.setVisibility(View.VISIBLE);
                if(getPlayerRepairing()) {
                    hideRepairBar();
                }
            }
        });
    }

    /**
     * voteText and the role text labels share one area; this shows exactly one of them.
     */
    void setRoleTextsVisible(boolean visible) {
        if(visible) {
            voteText.setVisibility(View.INVISIBLE);
            for (int i = 0; i < roleTextLabels.size(); i++) {
                roleTextLabels.get(i).setVisibility(View.VISIBLE);
            }
        }else {
            voteText.setVisibility(View.VISIBLE);
            for (int i = 0; i < roleTextLabels.size(); i++) {
                roleTextLabels.get(i).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Reached from the pass button hit test. While talking it only writes "Pass", which blocks
     * further accusations because roleClickListener ignores clicks once the player's label has
     * text. While voting it also marks the player as acted and hides the marker.
     */
    void passOrVote() {
        passButton.setVisibility(View.INVISIBLE);
        // -1 selects no role as the vote target.
        setPlayerSelectedId(-1);
        if (getState() == getTalkingS()) {
            roleTextLabels.get(playerId).setText("Pass");
        } else if (getState() == getVotingS()) {
            setPlayerActed(true);
            roleTextLabels.get(playerId).setText("Voted");
            voteMarker.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * cppReset runs first so every getter below returns the new round's values, and playerId is
     * read again because it can change between rounds.
     */
    void startRound() {
        cppReset();
        playerId = getPlayerId();
        replayButton.setVisibility(View.INVISIBLE);
        moveLayer.setVisibility(View.INVISIBLE);
        passButton.setVisibility(View.INVISIBLE);
        reportCoolLabel.setVisibility(View.INVISIBLE);
        killCoolLabel.setVisibility(View.INVISIBLE);
        setRoleTextsVisible(false);
        resultLabel.setVisibility(View.INVISIBLE);
        winImage.setVisibility(View.INVISIBLE);
        voteMarker.setVisibility(View.INVISIBLE);
        voteText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        voteText.setTextColor(0xffffffff);
        // Task time counts 100 ms ticks; adding 9 before dividing by 10 rounds up to seconds, so
        // 125 shows "13s" and 0 shows "0s".
        timerLabel.setText(String.format("%ds", (getTaskTime() + 9) / 10));
        for(int i = 0; i < getTaskObjsSize();++i) {
            // The first getTaskObjsSize() children of mapLayer are the task dots, because
            // sceneClickListener adds the dots before the map image.
            mapLayer.getChildAt(i).setBackgroundColor(0xffff0000);
        }
        taskBar.setBlood(0);
        repairBar.setBlood(0);
        repairBar.setVisibility(View.INVISIBLE);
        for(int i = 0;i<numberLabels.size();i++) {
            numberLabels.get(i).setBackgroundColor(colorBlue);
            diedLabels.get(i).setVisibility(View.INVISIBLE);
            killLabels.get(i).setVisibility(View.INVISIBLE);
        }
        titleLabel.setText("Check identity");
        // A killer sees its own "K" mark and the knife image and has no speaker button; an
        // innocent gets the wrench image and the report button.
        if(getIsSpy(playerId)) {
            voteText.setText(String.format("\n\n\n\nYou are %s\n\nIdentity is killer", numberNames[playerId]));
            identityButton.image.setImageResource(R.drawable.jian);
            speakerButton.setVisibility(View.INVISIBLE);
            killLabels.get(getKillerId()).setVisibility(View.VISIBLE);
        }else {
            voteText.setText(String.format("\n\n\n\nYou are %s\n\nIdentity is innocent", numberNames[playerId]));
            identityButton.image.setImageResource(R.drawable.banshou);
            speakerButton.setVisibility(View.VISIBLE);
        }
        // Marks the player's own number in green; the loop above reset every number to blue.
        numberLabels.get(playerId).setBackgroundColor(colorGreen);
        clearLabels();
        gameLayer.setVisibility(View.VISIBLE);
    }

    /**
     * Saves the index with apply, which writes in the background, and moves the marker by one
     * pitch per index.
     */
    void setPlayerColor(int i) {
        setPlayerColorId(i);
        colorMarker.setX(colorStartX + i * colorButtonSize * spacingFactor);
        prefsEditor.putInt(prefKey, i);
        prefsEditor.apply();
    }

    /**
     * The steps run in order: reload the native scene, recolour the roles, rebuild the minimap,
     * hide the picker, reset the round and start the tick timer.
     */
    View.OnClickListener sceneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            adView.setVisibility(View.INVISIBLE);
            reLoadScene(view.getId());
            for(int i=0;i<roleButtons.size();i++) {
                roleButtons.get(i).setBackgroundColor(getRoleColor(i));
            }
            // Removes the old dots and map image, so child i is again task dot i after the
            // rebuild.
            for (; mapLayer.getChildCount() > 0; ) mapLayer.removeViewAt(0);
            // Converts one map unit to pixels; with mapSize 50 and mapPx 360 a dot is 7.2 px, and
            // a task at origin + 25 sits at 180 - 3.6 px.
            float pointSize = 1.0f / getMapSize() * mapPx;
            for(int i = 0; i < getTaskObjsSize();++i) {
                RelativeLayout pt = addLayer(mapLayer,pointSize,pointSize);
                pt.setX((getTaskPos(i,false)-getMapOrigin())/getMapSize()*mapPx - pointSize * 0.5f);
                pt.setY((getTaskPos(i,true)-getMapOrigin())/getMapSize()*mapPx - pointSize * 0.5f);
                pt.setBackgroundColor(0xffff0000);
            }
            // getDrawableId returns -1 when no drawable has that name.
            addImage(mapLayer,getDrawableId(String.format("dt%d", view.getId())),0,0,mapPx,mapPx);
            sceneLayer.setVisibility(View.INVISIBLE);
            startRound();
            startTimer();
        }
    };

    /**
     * Accepts one action per phase: once the player's label has text, clicks are ignored. The
     * target must be another role, and both it and the player must be alive.
     */
    View.OnClickListener roleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(roleTextLabels.get(playerId).getText().length() != 0)return;
            int roleId = view.getId();
            if(roleId != playerId && getAlive(roleId) && getAlive(playerId)) {
                if (getState() == getTalkingS()) {
                    setPlayerActed(true);
                    setPlayerAdviseId(roleId);
                    roleTextLabels.get(playerId).setText(String.format("Killer was %s", numberNames[roleId]));
                } else if (getState() == getVotingS()) {
                    voteMarker.setVisibility(View.VISIBLE);
                    setPlayerActed(true);
                    roleTextLabels.get(playerId).setText("Voted");
                    setPlayerSelectedId(roleId);
                    // view is a role button in gameLayer, so its y aligns the marker with that
                    // row.
                    voteMarker.setY(view.getY() - markerOffset);
                }
                passButton.setVisibility(View.INVISIBLE);
            }
        }
    };

    View.OnClickListener replayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startRound();
        }
    };

    /**
     * Compares rootLayout touch coordinates with getX/getY, which are relative to the button's
     * parent. This works because rootLayout, moveLayer and gameLayer all start at rootLayout's
     * origin. Points on the edges count as inside.
     */
    boolean isTouchInside(float x,float y,jButton b) {
        if(x < b.getX())return false;
        if(y < b.getY())return false;
        if(x > b.getX() + b.getWidth())return false;
        if(y > b.getY() + b.getHeight())return false;
        return true;
    }
    
    /**
     * Looks up the R.drawable field by its lowercased name through reflection; any failure,
     * including an unknown name, returns -1.
     */
    public int getDrawableId(String name) {
        try {
            Field field = R.drawable.class.getDeclaredField(name.toLowerCase());
            return field.getInt(null);
        }
        catch (Exception e) {
            return -1;
        }
    }

    /**
     * adPending lets the first interstitial show without the 10 s wait; pauseTime stays -1 until
     * the first onPause.
     */
    boolean adPending = true;
    long pauseTime = -1, adLoadTime;
    
    /**
     * With an ad loaded, it shows when none has been shown yet, when the load was requested more
     * than 10 s ago, or when force is true. With no ad, it requests new ads only if the last
     * request is over 60 s old.
     */
    void showAd(boolean force) {
        long pTime = System.currentTimeMillis() - adLoadTime;
        if(interstitialAd != null) {
            if( (adPending || pTime > 10000 || force) && checkAdIds()) {
                adPending = false;
                interstitialAd.show(this);
            }
        } else {
            if(pTime > 60000) {
                loadInterstitial();
                loadBanner();
            }
        }
    }
    
    /**
     * Task timeout is checked before task completion, so if both hold in one tick the timeout
     * ending is shown. The result text depends on which side the player is on.
     */
    boolean checkGameEnd() {
        String endStr = null;
        if (getTaskTime() <= 0) {
            if (getIsSpy(playerId)) {
                showEnding(true, "\n\n\n\n\n\nKiller win");
            } else {
                showEnding(false, "\n\n\n\n\nInnocents failed");
            }
            endStr = "Task timeout";
        }else if(getIsAllTaskFine()) {
            if (getIsSpy(playerId)) {
                showEnding(false, "\n\n\n\n\nKiller failed");
            } else {
                showEnding(true, "\n\n\n\n\n\nInnocents win");
            }
            endStr = "All tasks completed";
        }
        if(endStr != null) {
            showResult(endStr);
        }
        return endStr != null;
    }
    
    /**
     * Places the minimap from the native map matrix, but only while the timer control is on and
     * the player is alive; otherwise the map stays where it was.
     */
    public void frameMove() {
        runOnUiThread(new Runnable() {
            public void run() {
                if(getTimerContr() && getAlive(playerId)) {
                     mapLayer.setX(getMapMatrix(1) * mapPx);
                     mapLayer.setY(getMapMatrix(2) * mapPx);
                     mapLayer.setRotation(getMapMatrix(0));
                }
            }
        });
    }

    /**
     * Ticks every 100 ms, starting at once, and runs each tick on the UI thread; onPause stops it
     * and onResume or a scene click starts it again.
     */
    void startTimer(){
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        onTimerTick();
                    }
                });
            }
        };
        timer.schedule(timerTask, 0, 100);
    }
    
    /**
     * Safe to call twice; both references are nulled so the next call does nothing.
     */
    void stopTimer() {
        if(timer != null ) {
            timerTask.cancel();
            timer.cancel();
            timer.purge();
            timerTask = null;
            timer = null;
        }
    }
    
    /**
     * Dispatches on the phase. The identity phase waits until timeAcc reaches getIdentityTime().
     * The killing phase checks for the end of the game, counts down task time and updates one
     * cooldown label. Every other phase goes to advanceState.
     */
    void onTimerTick() {
        if(getState() == getNoteIdentityS()) {
            if(getTimeAcc() == getIdentityTime()) {
                endNotePhase();
            }
        }else if(getState() == getKillingS()){
            // The end check runs before the decrement, so a task time that reaches 0 ends the game
            // on the following tick.
            if(checkGameEnd())setState(getGameOverS());
            timerLabel.setText(String.format("%ds",(getTaskTime() + 9) / 10));
            setTaskTime(getTaskTime() - 1);
            // Only one cooldown label is updated per tick, the kill label first; both read the
            // same getPlayerCoolDelay.
            if (killCoolLabel.getVisibility() == View.VISIBLE) {
                if(getPlayerCoolDelay() >= 0.0f) {
                    // Rounds up to whole seconds: 2.3 shows "3s" and 2.0 shows "2s"; a negative
                    // delay hides the label.
                    killCoolLabel.setText(String.format("%ds", (int) (getPlayerCoolDelay() + 0.999f)));
                }else {
                    killCoolLabel.setVisibility(View.INVISIBLE);
                }
            } else if (reportCoolLabel.getVisibility() == View.VISIBLE) {
                if(getPlayerCoolDelay() >= 0.0f) {
                    reportCoolLabel.setText(String.format("%ds", (int) (getPlayerCoolDelay() + 0.999f)));
                }else {
                    reportCoolLabel.setVisibility(View.INVISIBLE);
                }
            }
        }else {
            advanceState();
        }
        // Outside the killing and game-over phases the phase clock runs: timeAcc counts up,
        // timeDec counts down, and the label rounds timeDec up to seconds.
        if(!(getState() == getGameOverS() || getState() == getKillingS())) {
            timeLabel.setText(String.format("%ds", (getTimeDec() + 9) / 10));
            setTimeAcc(getTimeAcc() + 1);
            setTimeDec(getTimeDec() - 1);
        }
    }

    /**
     * Leaves the meeting table for the movement controls. A dead player gets neither; a player who
     * is repairing sees the repair bar instead of moveLayer.
     */
    void endNotePhase() {
        gameLayer.setVisibility(View.INVISIBLE);
        if(getAlive(playerId)) {
            moveLayer.setVisibility(View.VISIBLE);
            if(getPlayerRepairing()) {
                repairBar.setVisibility(View.VISIBLE);
                moveLayer.setVisibility(View.INVISIBLE);
            }
        }
        voteText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        voteMarker.setVisibility(View.INVISIBLE);
        // The title is "Check identity" only at the end of the identity phase, so the start sound
        // does not play after a vote.
        if(titleLabel.getText().equals("Check identity")) {
            playSoundId(startSoundId);
        }
        cppNoteKill();
    }
    
    void loadBanner() {
        if (adView != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * The field is cleared first so showAd sees no ad until onAdLoaded fills it; adLoadTime
     * records when the request was made, not when it finished.
     */
    void loadInterstitial() {
        interstitialAd = null;
        AdRequest adInsRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this,"ca-app-pub-0000000000000000/6193772017", adInsRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
                setAdCallback();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                interstitialAd = null;
            }
        });
        adLoadTime = System.currentTimeMillis();
    }

    /**
     * Once the shown ad is dismissed, the next one is requested.
     */
    void setAdCallback() {
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                loadInterstitial();
            }
        });
    }

    // Closes the activity when an ad unit id does not end with the expected digits
    boolean checkAdIds() {
        if (adView != null) {
            String adId = adView.getAdUnitId();
            // Takes the last five characters of the ad unit id as a number.
            int adInd1 = adId.length();
            int adInd0 = adInd1 - 5;
            if(Integer.parseInt(adId.substring(adInd0, adInd1)) != 66580){
                finish();
                return false;
            }
            // Moves the window five characters to the left to read the five digits before them.
            adInd1 = adInd0;
            adInd0 -= 5;
            if(Integer.parseInt(adId.substring(adInd0, adInd1)) != 87245){
                finish();
                return false;
            }
        }
        if (interstitialAd != null) {
            String adId = interstitialAd.getAdUnitId();
            int adInd1 = adId.length();
            int adInd0 = adInd1 - 5;
            if(Integer.parseInt(adId.substring(adInd0, adInd1)) != 72017){
                finish();
                return false;
            }
            adInd1 = adInd0;
            adInd0 -= 5;
            if(Integer.parseInt(adId.substring(adInd0, adInd1)) != 61937){
                finish();
                return false;
            }
        }
        return true;
    }

    /**
     * Does nothing once popup exists. It inflates the layout into a full-screen PopupWindow
     * anchored on an empty content view, loads sounds, and then waits for the native side before
     * building the layout.
     */
    public void showUI() {
        if(popup == null) {
            final jworkNativeActivity rootActivity = this;
            runOnUiThread(new Runnable(){
                public void run() {
                    setAndroidVersion(Build.VERSION.SDK_INT);
                    LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    popupView = layoutInflater.inflate(R.layout.activity_main,null);
                    popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    popupRoot = new RelativeLayout(rootActivity);
                    ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, 0, 0);
                    // popupRoot is only the anchor view that showPopup passes to showAtLocation.
                    setContentView(popupRoot, params);
                    showPopup();
                    // Shows the popup again whenever it is dismissed, so the overlay does not
                    // disappear.
                    popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            showPopup();
                        }
                    });

                    baseView = popupView.findViewById(R.id.baseView);
                    baseView.setBackgroundColor(0);
                    initSounds();
                    final Timer hTimer = new Timer();
                    hTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Polls every 10 ms; after the first true result it builds the layout
                            // on the UI thread and cancels both the task and its timer.
                            if (getIniOK()) {
                                runOnUiThread(new Runnable() {public void run(){
                                    initLayout();
                                    rootLayout.setOnTouchListener(touchListener);
                                }});
                                cancel();
                                hTimer.cancel();
                            }
                        }
                    }, 0, 10);
                }
            });
        }
    }

    /**
     * taskIndex is also the dot's child index in mapLayer. perc is the completed fraction,
     * from 0 to 1.
     */
    public void setMapTaskGreen(final int taskIndex, final float perc) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Also fills the task bar to perc, so the bar shows overall progress while the dot
                // shows this task.
                mapLayer.getChildAt(taskIndex).setBackgroundColor(0xff00ff00);
                taskBar.setBlood(perc);
            }
        });
    }

    public void setRepairBar(final float newBlood) {
        runOnUiThread(new Runnable() {
            public void run() {
                repairBar.setBlood(newBlood);
            }
        });
    }
    
    /**
     * Also stops the stream that interact started for the repair sound.
     */
    public void hideRepairBar() {
        runOnUiThread(new Runnable() {
            public void run() {
                repairBar.setVisibility(View.INVISIBLE);
                soundPool.stop(currentStreamId);
            }
        });
    }

    public void setMoveViewHidden(final boolean hidden) {
        runOnUiThread(new Runnable() {
            public void run() {
                moveLayer.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }

    /**
     * A dead killer is checked first. Otherwise the game ends when at most one innocent is left.
     * In both cases the ending and result are shown and true is returned.
     */
    public boolean isRoleNumGameOver() {
        String endStr = null;
        if (!getAlive(getKillerId())) {
            if (getIsSpy(playerId)) {
                showEnding(false, "\n\n\n\n\nKiller failed");
            } else {
                showEnding(true, "\n\n\n\n\n\nInnocents win");
            }
            endStr = "Killer died";
        } else if (getGoodArrSize() <= 1) {
            if (getIsSpy(playerId)) {
                showEnding(true, "\n\n\n\n\n\nKiller win");
            } else {
                showEnding(false, "\n\n\n\n\nInnocents failed");
            }
            endStr = "Only one innocent left";
        }
        if(endStr != null) {
            showResult(endStr);
        }
        return endStr != null;
    }
    
    void showPopup() {
        if(popup != null && popupRoot != null) {
            popup.showAtLocation(popupRoot, Gravity.TOP | Gravity.START, 0, 0);
            popup.update();
        }
    }

    /**
     * Math.random() is below 1, so the result is in 0 to Integer.MAX_VALUE - 1 and never negative.
     */
    int randomInt() {
        return (int)(Math.random() * Integer.MAX_VALUE);
    }
    
    /**
     * Shows the native vote summary right-aligned in voteText. A valid result names the removed
     * role in red, and a removed killer gets its "K" mark. The id is returned even when the vote
     * is invalid.
     */
    int showVoteResult() {
        int killId = cppVote();
        voteText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        voteText.setText(getVoteStr());
        if(getVoteValid()) {
            if(getIsSpy(killId)) {
                killLabels.get(killId).setVisibility(View.VISIBLE);
            }
            if(killId==playerId) {
                resultLabel.setText("You were out");
            } else if(getIsSpy(killId)) {
                resultLabel.setText(String.format("%s killer was out", numberNames[killId]));
            } else {
                resultLabel.setText(String.format("%s innocent was out", numberNames[killId]));
            }
            resultLabel.setTextColor(colorRed);
        }else {
            resultLabel.setTextColor(0xffffffff);
            resultLabel.setText("No one is out");
        }
        return killId;
    }
    
    /**
     * sideWon true means this player's side won. The ad is forced.
     */
    void showEnding(final boolean sideWon, final String result) {
        runOnUiThread(new Runnable() {
            public void run() {
                if(sideWon) {
                    voteText.setTextColor(colorYellow);
                    winImage.setVisibility(View.VISIBLE);
                    playSoundId(winSoundId);
                } else {
                    voteText.setTextColor(colorRed);
                    winImage.setVisibility(View.INVISIBLE);
                    playSoundId(loseSoundId);
                }
                voteText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                voteText.setText(result);
                // force skips the first-show and 10 s checks in showAd, but an ad is shown only if
                // one has loaded.
                showAd(true);
            }
        });
    }
    
    /**
     * Turns off the native timer control and sets the render mode before posting the view changes.
     * It also reveals the "K" mark of every killer.
     */
    void showResult(final String reason) {
        setTimerContr(false);
        setAvoidQuakeRenderContr();
        runOnUiThread(new Runnable() {
            public void run() {
                titleLabel.setText(reason);
                gameLayer.setVisibility(View.VISIBLE);
                hideRepairBar();
                moveLayer.setVisibility(View.INVISIBLE);
                passButton.setVisibility(View.INVISIBLE);
                replayButton.setVisibility(View.VISIBLE);
                setRoleTextsVisible(false);
                for(int i =0;i<getRoleNum();i++)if(getIsSpy(i))killLabels.get(i).setVisibility(View.VISIBLE);
            }
        });
    }
    
    /**
     * Moves through talking, talked, voting and vote result. Talking and voting end early when
     * cppActLoop returns true, and otherwise when timeAcc reaches getMaxActionTime(). Talked and
     * vote result wait for getNoteTime(). Only the talking and voting transitions reach the tail,
     * which hides Pass and calls clearActedResetDelay.
     */
    void advanceState() {
        boolean changeState = cppActLoop();
        // Other roles' texts are refreshed from native code each tick; the player's own label is
        // set only by the Java click handlers.
        for(int i = 0; i < roleTextLabels.size(); ++i)if(i != playerId){
            roleTextLabels.get(i).setText(getRoleText(i));
        }
        if (getState() == getTalkingS()) {
            if(!changeState && getTimeAcc() != getMaxActionTime())return;
            setState(getTalkedS());
            setTimeAcc(0);
            setTimeDec(getNoteTime());
            titleLabel.setText("Accusation over");
        } else if (getState() == getTalkedS()) {
            if(!(getTimeAcc() == getNoteTime()))return;
            setState(getVotingS());
            setTimeAcc(0);
            setTimeDec(getMaxActionTime());
            clearLabels();
            clearRoleTexts();
            titleLabel.setText("Click avatar to vote");
            if(getAlive(playerId)) {
                passButton.setVisibility(View.VISIBLE);
            }
            // Returns before the tail so the pass button just shown stays visible.
            return;
        } else if (getState() == getVotingS()) {
            if(!changeState && getTimeAcc() != getMaxActionTime())return;
            setState(getVotedResultS());
            setTimeAcc(0);
            setTimeDec(getNoteTime());
            clearLabels();
            clearRoleTexts();
            int killId = showVoteResult();
            if(killId >= 0) {
                setDie(killId);
                setNeedHide(killId, true);
                diedLabels.get(killId).setVisibility(View.VISIBLE);
            }
            titleLabel.setText("Voting results");
            resultLabel.setVisibility(View.VISIBLE);
            setRoleTextsVisible(false);
        } else if(getState() == getVotedResultS()) {
            if(!(getTimeAcc() == getNoteTime()))return;
            resultLabel.setVisibility(View.INVISIBLE);
            // Game over leaves the table shown; otherwise play returns to movement through
            // endNotePhase.
            if(isRoleNumGameOver()) {
                setState(getGameOverS());
                return;
            }
            endNotePhase();
            return;
        }else {
            return;
        }
        passButton.setVisibility(View.INVISIBLE);
        clearActedResetDelay();
    }

    /**
     * Draws a white strip 75% of the button wide and 15% high, inset equally from the top and
     * left; for a 140 px button it is 105×21 at (17.5, 17.5). The press cover is then raised above
     * it.
     */
    void addButtonCover(jButton button, float buttonSize) {
        float maskWidth = buttonSize * 0.75f;
        float inset = (buttonSize - maskWidth) / 2;
        RelativeLayout strip = addPositionedLayer(button,maskWidth,buttonSize * 0.15f, inset, inset);
        strip.setBackgroundColor(0xffffffff);
        strip.setClickable(false);
        button.bringCoverToFront();
    }

    View.OnClickListener colorClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            setPlayerColor(view.getId());
        }
    };
    private SoundPool soundPool = null;
    private static final int soundStreamNum = 16;
    private static final int soundNum = 10;

    /**
     * playSound takes an index 0 to 9 into this array, while playSoundId takes a SoundPool id
     * directly.
     */
    int[] soundIds = new int[soundNum];
    int startSoundId;
    int killedSoundId;
    int voteSoundId;
    int killSoundId;
    int winSoundId;
    int loseSoundId;
    /**
     * Stream of the repair sound started in interact; hideRepairBar, pauseGame and onPause stop
     * it.
     */
    int currentStreamId;
    
    void initSounds() {
        if(soundPool == null) {
            soundPool = new SoundPool.Builder().setMaxStreams(soundStreamNum).build();
            soundIds[0] = soundPool.load(this, R.raw.jiao0, 1);
            soundIds[1] = soundPool.load(this, R.raw.jiao1, 1);
            soundIds[2] = soundPool.load(this, R.raw.jiao2, 1);
            soundIds[3] = soundPool.load(this, R.raw.jiao3, 1);
            soundIds[4] = startSoundId = soundPool.load(this, R.raw.kaishi, 1);
            soundIds[5] = loseSoundId = soundPool.load(this, R.raw.shule, 1);
            soundIds[6] = winSoundId = soundPool.load(this, R.raw.yingle, 1);
            soundIds[7] = killedSoundId = soundPool.load(this, R.raw.shiwang, 1);
            soundIds[8] = voteSoundId = soundPool.load(this, R.raw.zuo, 1);
            soundIds[9] = killSoundId = soundPool.load(this, R.raw.kuoyinqi, 1);
        }
    }
    
    // Plays a sound by the id returned from SoundPool.load
    int playSoundId(int i) {
        // Full volume on both channels, priority 0, no loop, normal rate; SoundPool returns 0 when
        // the sound could not be played.
        return soundPool.play(i, 1, 1, 0, 0, 1);
    }

    public void playSound(int i,float volume) {
        soundPool.play(soundIds[i], volume, volume, 0, 0, 1);
    }

    /**
     * Pointer ids that own the move and turn controls; -1 means that side is free.
     */
    int moveRightPointer = -1;
    int moveLeftPointer = -1;

    /**
     * Handles every touch on rootLayout. A new pointer is hit-tested against exit, identity,
     * speaker and pass in that order. Otherwise, while moveLayer is visible, a left-half touch
     * moves forward and a right-half drag turns.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent e) {
            
            switch(e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    int actionPointerId = e.getPointerId(e.getActionIndex());
                    // The action index is converted to an id and back to an index so coordinates
                    // belong to the pointer that went down.
                    float x = e.getX(e.findPointerIndex(actionPointerId));
                    float y = e.getY(e.findPointerIndex(actionPointerId));
                    if(isTouchInside(x, y, exitButton)) {
                        pauseGame(true);
                    }else if(moveLayer.getVisibility() == View.VISIBLE && isTouchInside(x, y, identityButton)) {
                        interact();
                        // The button's own touch listener was removed, so its pressed cover is
                        // shown here and hidden on pointer up.
                        identityButton.cover.setVisibility(View.VISIBLE);
                    }else if(moveLayer.getVisibility() == View.VISIBLE && speakerButton.getVisibility() == View.VISIBLE && isTouchInside(x, y, speakerButton)) {
                        reportBody();
                    }else if(gameLayer.getVisibility() == View.VISIBLE && passButton.getVisibility() == View.VISIBLE && isTouchInside(x, y, passButton)) {
                        passOrVote();
                    }else if(moveLayer.getVisibility() == View.VISIBLE) {
                        if(x < screenW/2) {
                            if(moveLeftPointer < 0) {
                                setMoveDown(true);
                                moveLeftPointer = actionPointerId;
                            }
                        }else {
                            if(moveRightPointer < 0) {
                                touchX = x;
                                moveRightPointer = actionPointerId;
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if(moveLayer.getVisibility() == View.VISIBLE) {
                        // Only the pointer that owns the right side turns; its x change since the
                        // last move is sent to touchMove.
                        for(int i = 0; i < e.getPointerCount(); ++i ){
                            if(e.getPointerId(i) == moveRightPointer){
                                float currentTouchX = e.getX(e.findPointerIndex(moveRightPointer));
                                touchMove(currentTouchX-touchX);
                                touchX = currentTouchX;
                                break;
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    if(moveLayer.getVisibility() == View.VISIBLE) {
                        int upPointerId = e.getPointerId(e.getActionIndex());
                        if(upPointerId == moveLeftPointer) {
                            setMoveDown(false);
                            moveLeftPointer = -1;
                        }else if(upPointerId == moveRightPointer) {
                            moveRightPointer = -1;
                        }
                    }
                    identityButton.cover.setVisibility(View.INVISIBLE);
                    break;
                case MotionEvent.ACTION_CANCEL:
                // All pointers are gone, so both sides are freed and forward movement stops.
                case MotionEvent.ACTION_UP:
                    moveLeftPointer = -1;
                    moveRightPointer = -1;
                    setMoveDown(false);
                    identityButton.cover.setVisibility(View.INVISIBLE);
                    break;
            }
            // Always returns true so rootLayout keeps receiving the rest of each gesture.
            return true;
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // W starts forward movement and Space stops it, matching the left-half touch.
        if(keyCode == KeyEvent.KEYCODE_W) {
            setMoveDown(true);
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_SPACE) {
            setMoveDown(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A killer whose cooldown is negative kills the nearest innocent if the squared distance is
     * below getTargetDistSq(). An innocent starts every unfinished task within that distance.
     */
    void interact() {
        float playerX = getPos(playerId,false);
        float playerY = getPos(playerId,true);
        if (getIsSpy(playerId)) {
            if(getPlayerCoolDelay() < 0) {
                // A very large start value so the first innocent checked always replaces it.
                float dSq = 1e20f;
                int dId = -1;
                for(int i = 0; i < getGoodArrSize(); ++i) {
                    int goodId = getGoodId(i);
                    float diffX = playerX - getPos(goodId,false);
                    float diffY = playerY - getPos(goodId,true);
                    float dSqTemp = diffX * diffX + diffY * diffY;
                    if(dSqTemp < dSq) {
                        dSq = dSqTemp;
                        dId = goodId;
                    }
                }
                if(dSq < getTargetDistSq()) {

                    playSoundId(killedSoundId);
                    playerKill(dId);
                    if(isRoleNumGameOver()) {
                        // The kill ended the game, so the meeting table is shown with end true and
                        // no accusation prompt.
                        setKillGoodUI(true, false, -1, -1, 0, getNullPosY(), 0);
                    }else {
                        killCoolLabel.setVisibility(View.VISIBLE);
                        killCoolLabel.setText(String.format("%ds",(int)getKillCoolTimeLong()));
                    }
                }
            }
        } else {
            for(int i = 0; i < getTaskObjsSize();++i) {
                float diffX = playerX - getTaskPos(i,false);
                float diffY = playerY - getTaskPos(i,true);
                // Squared distances are compared, so no square root is needed; finished tasks are
                // skipped.
                if(diffX * diffX + diffY * diffY < getTargetDistSq() && !getTaskFine(i)) {
                    currentStreamId = playSoundId(voteSoundId);
                    repairBar.setVisibility(View.VISIBLE);
                    repairBar.setBlood(0);
                    moveLayer.setVisibility(View.INVISIBLE);
                    setPlayerTask(i);
                }
            }
        }
    }

    /**
     * Shares the player cooldown with killing; a negative delay means ready. The report opens the
     * meeting and restarts the cooldown.
     */
    void reportBody() {
        if(getPlayerCoolDelay() < 0) {
            setKillGoodUI(false, false, -1, -1, 0, getNullPosY(), 0);
            setPlayerCoolDelay(getReportCoolTimeLong());
            reportCoolLabel.setVisibility(View.VISIBLE);
            reportCoolLabel.setText(String.format("%ds",(int)getReportCoolTimeLong()));
        }
    }
    
    /**
     * Stops the ticks and rendering, returns to the scene picker and shows the banner. Only the
     * exit button passes true, which may show an interstitial.
     */
    void pauseGame(boolean adAfter) {
        setTimerContr(false);
        stopTimer();
        setClearScreenRenderContr();
        if(sceneLayer != null)sceneLayer.setVisibility(View.VISIBLE);
        if(soundPool != null)soundPool.stop(currentStreamId);
        if(adView != null)adView.setVisibility(View.VISIBLE);
        if(adAfter) showAd(false);
    }

    /**
     * Left empty, so the back key does not close the activity.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideSystemUi();
        // Hides the system bars again whenever their visibility changes, for example after a swipe
        // shows them.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener (
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        hideSystemUi();
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUi();
        // A finished game keeps its render mode after resuming.
        if(getState() == getGameOverS()) {
            setAvoidQuakeRenderContr();
        }
        if(pauseTime > 0) {
            long pTime = System.currentTimeMillis() - pauseTime;
            // After more than 120 s in the background, both ads are requested again.
            if(pTime > 120000) {
                loadInterstitial();
                loadBanner();
            }
        }
        // Ticks resume only when the scene picker is hidden; because onPause returns to the picker
        // unless the game is over, this happens mainly after game over.
        if(sceneLayer != null &&  sceneLayer.getVisibility() == View.INVISIBLE)startTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A running game goes back to the scene picker with no ad; a finished game keeps its
        // result on screen.
        if(getState() != getGameOverS()) pauseGame(false);
        pauseTime = System.currentTimeMillis();
        if(soundPool != null)soundPool.stop(currentStreamId);
        stopTimer();
    }

    void hideSystemUi() {
        // Full-screen layout with hidden status and navigation bars; the sticky immersive flag
        // makes the bars hide again on their own after a swipe.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
