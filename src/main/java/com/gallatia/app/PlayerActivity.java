/*
 * Plays a queue of media items full screen with Media3 ExoPlayer, drawing its own controls, menus
 * and channel browser from code instead of layout files. onCreate reads preferences and the shared
 * Playback queue, creates one player (two in dual mode), builds every view in layout(), and then
 * either calls start() or opens a channel picker. A tick runnable on the main handler reposts
 * itself every second to refresh the seek bar, time, intro and next-episode buttons, statistics
 * and the sleep timer. Touch input runs through gesture() and a GestureDetector, and remote keys
 * run through dispatchKeyEvent, which on TV maps the D-pad to channel changes, a held-key seek or
 * showing controls. Side panels come from openPanel, and catalog callbacks check
 * channelBrowseRequest and the current menu before they change any view.
 */
package com.gallatia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Rational;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Touch mode and TV mode (the "mode" preference) share this class; the tv flag changes key
 * handling, focus, which views are shown, auto-hide and the orientation request. Most methods read
 * and write the shared fields below directly, so the order of calls matters more than any return
 * value.
 */
public class PlayerActivity extends Activity {
    /**
     * prefs holds the user settings and progress holds resume positions keyed by progressKey();
     * current is the item on the main player, and smallItem is what the second player shows in
     * dual mode, which stays null until a small channel is chosen.
     */
    private SharedPreferences prefs, progress; private Library library; private Catalog.Item current, smallItem;
    /**
     * player is always the primary, audible player and smallPlayer the muted second one in dual
     * mode; playerView shows whichever of the two is "big" (swapped flips this), and overlay holds
     * the top and bottom bars so that hiding it hides both at once.
     */
    private ExoPlayer player, smallPlayer; private PlayerView playerView, smallView; private FrameLayout videoLayer; private FrameLayout root, overlay;
    private LinearLayout top, bottom, channelInfo, playbackActions, unlock;
    private FrameLayout menu; private SeekBar seek; private TextView time, play, intro, countdown, stats, title, feedback;
    private TextView channelInfoNumber, channelInfoTitle, channelInfoCategory; private ImageView channelInfoLogo;
    private GestureDetector detector; private AudioManager audio;
    private float downX, downY, initialBrightness; private int initialVolume;
    /**
     * controls records whether the overlay is showing; dragging is set while the seek bar is
     * touched; controlsBeforeMenu keeps the controls state from before the first panel opened;
     * enteringPip covers the gap between the PiP request and the mode-change callback; smallCorner
     * cycles 0..3 to pick the small view's corner.
     */
    private boolean locked=false, statistics=false, tv, sliding, menuOpen, dual, swapped, dragging, controlsBeforeMenu, controls=true, enteringPip, directionLocked; private int smallCorner=0;
    /**
     * Read by applyAspect: 0 fits, 1 zooms to fill, 2 forces 4:3 and 3 forces 16:9; it is saved
     * under "aspect" and restored in onCreate.
     */
    private int aspectChoice=0;
    private Catalog channelCatalog;
    private boolean channelSwiping;
    /**
     * Search text of the channel panel, kept across reopenings so that returning to the list shows
     * the same filter.
     */
    private String channelQuery = "";
    /**
     * Key and pixel offset of the last tapped channel row, used to scroll the list back to the
     * same place when the panel is rebuilt.
     */
    private String channelSelectionKey = "";
    private int channelSelectionOffset;
    /**
     * Name and offset of the last tapped category, used the same way for the category list; an
     * empty name falls back to the current item's category.
     */
    private String categorySelectionName = "";
    private int categorySelectionOffset;
    /**
     * True while the channel list (not the category list) is open, so Back goes up to categories
     * instead of closing the menu.
     */
    private boolean channelListShowing;
    /**
     * Arguments of the open browser, saved so that Back from the channel list reopens categories
     * for the same surface.
     */
    private boolean channelBrowserDual, channelBrowserSecondary;
    // Bumped whenever a panel changes so that late catalog callbacks are ignored.
    private int channelBrowseRequest;
    /**
     * Incremented on each show or hide of the channel card; a fade-out that finishes after a newer
     * show sees a changed value and leaves the card visible.
     */
    private int channelInfoRevision;
    private final FrameRateMeter frameRate = new FrameRateMeter();
    /**
     * Keyed by player instance, not by equals; createPlayer registers one meter per player so
     * updateStatistics can find the meter that belongs to the main player.
     */
    private final Map<ExoPlayer, VideoBitrateMeter> bitrateMeters = new IdentityHashMap<>();
    /**
     * Wall-clock time in milliseconds at which tick pauses playback; 0 means no timer is set.
     */
    private long sleepAt=0;
    private final Handler handler=new Handler(Looper.getMainLooper());
    private final RemoteSeekState remoteSeek = new RemoteSeekState();
    /**
     * Auto-hide only runs when no menu, lock, drag or held-key seek is active; in touch dual mode
     * the controls are never hidden by it.
     */
    private final Runnable hide=()->{if(!menuOpen&&!locked&&!dragging&&!remoteSeek.active()&&(!dual||tv))hideControls();};
    private final Runnable clearFeedback=()->{if(feedback!=null)feedback.setVisibility(View.GONE);};
    /**
     * Captures the revision before fading out, so a card shown again during the 140 ms fade is not
     * hidden when the old animation ends.
     */
    private final Runnable dismissChannelInfo=()->{
        if(channelInfo==null)return;
        int revision=channelInfoRevision;
        channelInfo.animate().alpha(0f).setDuration(140).withEndAction(()->{
            if(revision==channelInfoRevision)channelInfo.setVisibility(View.GONE);
        }).start();
    };
    /**
     * The single-mode block maps position onto the seek bar's 0..1000 range: at 30,000 ms of
     * 120,000 ms it sets 250. Live items drop the seek bar and show a fixed label in place of the
     * time on TV, or on touch when the stream can't be seeked.
     */
    private final Runnable tick=new Runnable(){public void run(){if(player==null)return;if(!dual){long p=player.getCurrentPosition(),d=player.getDuration();if(d>0&&!dragging&&!remoteSeek.active()&&seek!=null)seek.setProgress((int)(p*1000/d));if(seek!=null)seek.setVisibility(live()&&(tv||!canRemoteSeek())?View.GONE:View.VISIBLE);if(time!=null&&!remoteSeek.active())time.setText(live()&&(tv||!canRemoteSeek())?"CANLI":format(p)+" / "+(d>0?format(d):"—"));if(play!=null)play.setText(player.isPlaying()?"Ⅱ":"▶");
    // Intro length in seconds, default 110, shared with the skip button's seek target.
    int introSeconds=prefs.getInt("intro", 110);
        // The skip button shows from 5 s into an episode until the intro end: with the default 110
        // that is 5,000 to 109,999 ms; it stays hidden while locked, in PiP, or on TV while
        // controls are hidden.
        boolean showIntro=isEpisode()&&introSeconds>0&&p>=5000&&p<introSeconds*1000L&&!locked&&(!tv||controls)&&!isInPictureInPictureMode();
        // The next-episode countdown needs auto-next on, a known duration, at most 60 s left, and
        // another entry after Playback.index in the queue.
        intro.setVisibility(showIntro?View.VISIBLE:View.GONE);long rem=d-p;boolean showCountdown=isEpisode()&&prefs.getBoolean("auto_next",true)&&d>0&&rem<=60000&&rem>0&&Playback.index+1<Playback.queue.size();countdown.setVisibility(showCountdown&&!locked&&!isInPictureInPictureMode()?View.VISIBLE:View.GONE);
        // Rounding down with a floor of 1 means 400 ms remaining reads as 1 s, not 0.
        if(showCountdown)countdown.setText("SIRADAKİ BÖLÜM\n"+Math.max(1,rem/1000)+" sn   ▶|");
        // The sleep check sits outside the single-mode block, so it also pauses both players in
        // dual mode; clearing sleepAt makes it fire once.
        updateStatistics(p);}if(sleepAt>0&&System.currentTimeMillis()>=sleepAt){player.pause();if(smallPlayer!=null)smallPlayer.pause();sleepAt=0;Ui.toast(PlayerActivity.this,"Uyku zamanlayıcısı yayını durdurdu.");}
    // Reposting here keeps a one-second loop; it ends when player is null at run time or when the
    // handler is cleared in onNewIntent or onDestroy.
    handler.postDelayed(this,1000);}};
    /**
     * The D-pad key that started the current held-key seek; its release commits the seek in
     * dispatchKeyEvent.
     */
    private int remoteSeekKey;
    // Key whose remaining events are swallowed after it already triggered an action.
    private int wakeKey;
    /**
     * Whether controls were visible when the seek began, so finishRemoteSeek returns to the same
     * state.
     */
    private boolean remoteSeekWithControls;
    /**
     * Play-when-ready state saved before the seek pauses the player and restored afterwards,
     * whether or not the seek is committed.
     */
    private boolean resumeAfterRemoteSeek;
    /**
     * Advances the seek target while the key is held; beginRemoteSeek posts it first after 400 ms
     * and it then repeats every 200 ms until remoteSeek is no longer active.
     */
    private final Runnable advanceRemoteSeek = new Runnable() {
        @Override public void run() {
            if (!remoteSeek.active()) return;
            remoteSeek.advance(SystemClock.uptimeMillis());
            PlayerActivity.this.updateRemoteSeek();
            handler.postDelayed(this, 200);
        }
    };
    /**
     * Hides the unlock chip; showUnlock reposts it so the chip stays 1.8 s after the last tap.
     */
    private final Runnable hideUnlock=()->{if(unlock!=null)unlock.setVisibility(View.GONE);};
    /**
     * Preferences are read before tv, controls and dual are set because layout() and start()
     * depend on them. An empty queue finishes at once, and an index past the end is clamped to the
     * last entry. When an episode ends it is marked watched and, if auto-next is on, the next one
     * starts.
     */
    @Override public void onCreate(Bundle b){super.onCreate(b);Playback.claim(this);prefs=getSharedPreferences("zeus",MODE_PRIVATE);library=new Library(this);channelCatalog=new Catalog(this);aspectChoice=prefs.getInt("aspect",0);progress=getSharedPreferences("progress",MODE_PRIVATE);tv=prefs.getString("mode","touch").equals("tv");controls=!tv;dual=Playback.dual;audio=(AudioManager)getSystemService(AUDIO_SERVICE);if(prefs.getBoolean("screen_on",true))getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);fullscreen();setRequestedOrientation(tv||dual?ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);if(Playback.queue.isEmpty()){Ui.toast(this,"Yayın listesi bulunamadı. Yeniden seçin.");finish();return;}current=Playback.queue.get(Math.min(Playback.index,Playback.queue.size()-1));player=createPlayer();player.addListener(new Player.Listener(){@Override public void onPlaybackStateChanged(int s){if(s==Player.STATE_ENDED&&isEpisode()){library.watched(current,true);if(prefs.getBoolean("auto_next",true))next(1);}}
    // Retry re-prepares the same media item and plays; Back finishes the activity. In dual mode
    // the second player starts muted so only the big picture is heard.
    @Override public void onPlayerError(PlaybackException e){new AlertDialog.Builder(PlayerActivity.this).setTitle("Yayın açılamadı").setMessage("Sağlayıcıya erişilemiyor veya bu yayın şu anda oynatılamıyor.\n\nHata: "+e.getErrorCodeName()).setNegativeButton("Geri",(d,w)->PlayerActivity.this.finish()).setPositiveButton("Yeniden dene",(d,w)->{player.prepare();player.play();}).show();}});if(dual){smallPlayer=createPlayer();smallPlayer.setVolume(0);}layout();
        // Dual mode opens the big-screen picker first instead of playing current, and the tick
        // loop starts once here.
        if(dual)chooseChannel(false); else start(current,true);handler.post(tick);
    }

    private int dp(float v){return Ui.dp(this,v);}

    /**
     * Draws under a display cutout (always on API 30+, short edges only on 28-29) and hides the
     * system bars with sticky immersive flags, plus the insets controller on API 30+. It is
     * reapplied when focus returns, after an aspect change and after a configuration change, since
     * the bars can reappear.
     */
    private void fullscreen() {
        Window w = getWindow();
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams p = w.getAttributes();
            p.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= 30
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            w.setAttributes(p);
        }
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (Build.VERSION.SDK_INT >= 30) {
            w.setDecorFitsSystemWindows(false);
            WindowInsetsController c = w.getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    @Override public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Losing focus, for example to a dialog, abandons a held-key seek without seeking and
        // restores the earlier play state.
        if (!focus) finishRemoteSeek(false);
        // Skipped in PiP and while PiP is being entered, where system bars and window mode are
        // under system control.
        if (focus && !isInPictureInPictureMode() && !enteringPip) fullscreen();
    }

    /**
     * Each player gets its own bitrate meter, passed to the renderers factory and registered in
     * bitrateMeters. HTTP uses a fixed user agent, 15 s connect and 30 s read timeouts, and
     * follows redirects between http and https.
     */
    private ExoPlayer createPlayer() {
        VideoBitrateMeter bitrateMeter = new VideoBitrateMeter();
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent("GallaTia/0.1 (Android)")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(30000);
        ExoPlayer createdPlayer = new ExoPlayer.Builder(this, new StatisticsRenderersFactory(this, bitrateMeter))
                .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this, http)))
                .build();
        bitrateMeters.put(createdPlayer, bitrateMeter);
        return createdPlayer;
    }

    private boolean wide() {return getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE;}
    private boolean isEpisode() {return current != null && current.type.equals("episode");}
    private boolean live() {return current != null && current.type.equals("live");}
    /**
     * Resume positions are keyed by the hex form of the URL's hashCode, so the key depends only on
     * the URL and not on the title or type.
     */
    private String progressKey() {return Integer.toHexString(current.url.hashCode());}

    /**
     * Saves the outgoing item's position before current changes, then loads the new item. When
     * resuming is allowed and more than 10 s were saved, a dialog chooses between the start and
     * the saved position, and cancelling it finishes the activity. Live items show the channel
     * card.
     */
    private void start(Catalog.Item item, boolean allowResume) {
        saveProgress();
        frameRate.reset();
        current = item; library.history(item); player.setMediaItem(MediaItem.fromUri(item.url));
        // The saved position is read after prepare, but only used by the dialog, so playback
        // starts from zero unless the user picks the saved time.
        player.prepare(); long saved=progress.getLong(progressKey(),0);
        if(allowResume&&prefs.getBoolean("resume",true)&&!live()&&saved>10000)new AlertDialog.Builder(this).setTitle("İzlemeye Devam Et").setMessage("Kaldığın yerden devam etmek ister misin?\n("+format(saved)+")").setNegativeButton("BAŞTAN BAŞLA",(d,w)->{player.seekTo(0);player.play();}).setPositiveButton("DEVAM ET",(d,w)->{player.seekTo(saved);player.play();}).setOnCancelListener(d->finish()).show(); else player.play(); updateLabels();if(tv&&!controls)hideControls();else showControls(); if(live())showChannelInfo();
    }

    /**
     * The built-in controller is turned off because the overlay provides controls, and the view is
     * not focusable so D-pad focus lands on the custom buttons.
     */
    private PlayerView video(ExoPlayer pl){PlayerView v=new PlayerView(this);v.setPlayer(pl);v.setUseController(false);v.setKeepScreenOn(prefs.getBoolean("screen_on",true));v.setFocusable(false);v.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);return v;}
    /**
     * Rebuilds the whole view tree from scratch, from onCreate and from onConfigurationChanged.
     * Old views are detached from their players first so a player is never left bound to a dropped
     * view; when swapped in dual mode the big view gets the small player.
     */
    private void layout() {
        root = new FrameLayout(this); root.setFocusable(true);root.setFocusableInTouchMode(true); root.setBackgroundColor(0xff000000); setContentView(root);
        videoLayer=new FrameLayout(this);root.addView(videoLayer,new FrameLayout.LayoutParams(-1,-1));
        if(playerView!=null)playerView.setPlayer(null);
        if(smallView!=null)smallView.setPlayer(null);
        playerView=video(swapped&&dual?smallPlayer:player);videoLayer.addView(playerView,new FrameLayout.LayoutParams(-1,-1));
        overlay=new FrameLayout(this); root.addView(overlay,new FrameLayout.LayoutParams(-1,-1));
        // On API 28+ the insets listener pads the top and bottom bars by the cutout's safe insets
        // and grows the top bar's height by the top inset; the aspect is applied after a post so
        // the video layer has a measured size.
        root.setOnApplyWindowInsetsListener((v,insets)->{if(Build.VERSION.SDK_INT>=28&&top!=null&&bottom!=null){android.view.DisplayCutout cutout=insets.getDisplayCutout();int left=cutout==null?0:cutout.getSafeInsetLeft(),right=cutout==null?0:cutout.getSafeInsetRight(),topInset=cutout==null?0:cutout.getSafeInsetTop(),bottomInset=cutout==null?0:cutout.getSafeInsetBottom();overlay.setPadding(0,0,0,0);top.setPadding(dp(12)+left,dp(7)+topInset,dp(12)+right,dp(7));top.getLayoutParams().height=dp(tv?66:56)+topInset;top.requestLayout();bottom.setPadding(dp(14)+left,dp(12),dp(14)+right,dp(12)+bottomInset);}positionUnlock(insets);return insets;});root.requestApplyInsets();root.post(this::applyAspect);
    top = Ui.row(this); Ui.pad(top,12,7); top.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xbb000000,0x00000000}));
        FrameLayout.LayoutParams tp=new FrameLayout.LayoutParams(-1,dp(tv?66:56),Gravity.TOP); overlay.addView(top,tp);
        top.addView(control("‹","Geri",this::finish));
        View sp=new View(this); top.addView(sp,new LinearLayout.LayoutParams(0,1,1));
        // Dual mode gets picker, corner and swap buttons; single mode gets PiP and settings, and a
        // channel button only when current is live at the time layout runs.
        if(dual){top.addView(control("＋","Büyük yayın seç",()->chooseChannel(swapped)));top.addView(control("☷","Küçük yayın seç",()->chooseChannel(!swapped)));top.addView(control("▣","Küçük pencere konumu",()->{smallCorner=(smallCorner+1)%4;placeSmall();}));top.addView(control("⇄","Ekranları değiştir",this::swap));}else{top.addView(control("▣","Küçük ekran",this::pip));if(live())top.addView(control("☷","Kanallar",this::channelList));top.addView(control("⚙","Oynatıcı ayarları",this::settings));}
        bottom = Ui.col(this); Ui.pad(bottom,14,12); bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0x00000000,0xdd000000}));
        FrameLayout.LayoutParams bp=new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM); overlay.addView(bottom,bp);
    title=Ui.bold(this,current==null?"":current.title,15,Ui.WHITE);bottom.addView(title);
    // Dual mode has no seek bar or action row, so seek, time and play stay null there and the code
    // using them checks for null or returns early for dual.
    if(!dual){seek=new SeekBar(this); seek.setMax(1000); seek.setProgressTintList(ColorStateList.valueOf(Ui.TEAL)); seek.setThumbTintList(ColorStateList.valueOf(Ui.TEAL)); seek.setContentDescription("Oynatma konumu"); bottom.addView(seek,new LinearLayout.LayoutParams(-1,dp(34)));
        // On release, progress maps back onto the duration: 500 of 1000 on a 3,600,000 ms item
        // seeks to 1,800,000 ms; nothing happens while the duration is unknown.
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar s,int p,boolean u){}public void onStartTrackingTouch(SeekBar s){dragging=true;}public void onStopTrackingTouch(SeekBar s){long d=player.getDuration();if(d>0)player.seekTo(s.getProgress()*d/1000);dragging=false;showControls();}});
        // Previous and next buttons exist only for live items and episodes, where the queue order
        // has a meaning.
        LinearLayout row = playbackActions = Ui.row(this); time=Ui.text(this,"00:00",11,Ui.WHITE); row.addView(time,new LinearLayout.LayoutParams(0,-2,1)); if(live()||isEpisode())row.addView(control("|◀",live()?"Önceki kanal":"Önceki bölüm",()->next(-1))); play=control("Ⅱ","Oynat / Duraklat",this::togglePlay); row.addView(play); if(live()||isEpisode())row.addView(control("▶|",live()?"Sonraki kanal":"Sonraki bölüm",()->next(1))); bottom.addView(row);}
        // The skip button jumps to the intro length from prefs; its bottom margin is larger in
        // portrait so it clears the taller bottom bar.
        intro=Ui.button(this,"JENERİĞİ ATLA",0xcc22272b,()->{player.seekTo(prefs.getInt("intro",110)*1000L);intro.setVisibility(View.GONE);});intro.setTextSize(11);intro.setMinHeight(dp(32));Ui.pad(intro,12,7);FrameLayout.LayoutParams ip=new FrameLayout.LayoutParams(-2,-2,Gravity.BOTTOM|Gravity.RIGHT);ip.setMargins(dp(20),0,dp(24),dp(wide()?122:142));overlay.addView(intro,ip);intro.setVisibility(View.GONE);
        // Added to root, not overlay, so the countdown stays visible when the controls hide; a tap
        // starts the next entry at once.
        countdown=Ui.button(this,"SIRADAKİ BÖLÜM",0xee173f40,()->next(1));FrameLayout.LayoutParams np=new FrameLayout.LayoutParams(dp(190),-2,Gravity.BOTTOM|Gravity.RIGHT);np.setMargins(0,0,dp(24),dp(wide()?122:142));root.addView(countdown,np);countdown.setTextSize(11);countdown.setMinHeight(dp(32));Ui.pad(countdown,12,7);countdown.setVisibility(View.GONE);
        // Short status bubble used by feedback(); it sits on root so it shows while controls are
        // hidden.
        feedback=Ui.bold(this,"",12,Ui.WHITE);feedback.setGravity(Gravity.CENTER);feedback.setBackground(Ui.bg(0xd911171b,0x334b6269,1,16,this));Ui.pad(feedback,12,0);FrameLayout.LayoutParams fp=new FrameLayout.LayoutParams(-2,dp(32),Gravity.CENTER);root.addView(feedback,fp);feedback.setVisibility(View.GONE);
        // Statistics panel at top right below the top bar; its visibility follows the statistics
        // flag across rebuilds.
        stats=Ui.text(this,"",11,Ui.WHITE);Ui.pad(stats,12,8);stats.setBackground(Ui.bg(0xbb000000,0,0,12,this));FrameLayout.LayoutParams stp=new FrameLayout.LayoutParams(-2,-2,Gravity.TOP|Gravity.RIGHT);stp.setMargins(dp(14),dp(64),dp(14),0);root.addView(stats,stp);stats.setVisibility(statistics?View.VISIBLE:View.GONE);
        // Channel card for live items: position number, logo, title and category; it hangs on root
        // at the bottom left and is hidden until showChannelInfo.
        channelInfo=Ui.row(this);channelInfo.setPadding(dp(12),dp(10),dp(16),dp(10));channelInfo.setBackground(Ui.bg(0xe6111b21,0,0,12,this));
        channelInfoNumber=Ui.bold(this,"",17,Ui.TEAL);channelInfoNumber.setGravity(Gravity.CENTER);channelInfo.addView(channelInfoNumber,new LinearLayout.LayoutParams(dp(42),-2));
        channelInfoLogo=new ImageView(this);channelInfoLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);LinearLayout.LayoutParams logoP=new LinearLayout.LayoutParams(dp(40),dp(36));logoP.setMargins(dp(6),0,dp(12),0);channelInfo.addView(channelInfoLogo,logoP);
        LinearLayout text=Ui.col(this);channelInfoTitle=Ui.bold(this,"",14,Ui.WHITE);channelInfoTitle.setMaxLines(2);channelInfoTitle.setEllipsize(TextUtils.TruncateAt.END);channelInfoCategory=Ui.text(this,"",11,Ui.MUTED);channelInfoCategory.setMaxLines(1);channelInfoCategory.setEllipsize(TextUtils.TruncateAt.END);text.addView(channelInfoTitle);text.addView(channelInfoCategory);channelInfo.addView(text,new LinearLayout.LayoutParams(0,-2,1));root.addView(channelInfo,new FrameLayout.LayoutParams(dp(tv?380:290),-2,Gravity.BOTTOM|Gravity.LEFT));channelInfo.setVisibility(View.GONE);
    // onDown must return true or the detector receives none of the later events. A tap is handled
    // in priority order: dual shows controls, locked shows the unlock chip, an open menu closes,
    // otherwise controls toggle. The touch listener consumes every event, so a long press in dual
    // mode is handed to the big video's long-click here.
    detector=new GestureDetector(this,new GestureDetector.SimpleOnGestureListener(){public boolean onDown(MotionEvent e){return true;}public void onLongPress(MotionEvent e){if(dual)playerView.performLongClick();}public boolean onSingleTapConfirmed(MotionEvent e){if(dual){showControls();return true;}if(locked){showUnlock();return true;}if(menuOpen){closeMenu();return true;}if(controls){overlay.setVisibility(View.GONE);controls=false;}else showControls();return true;}
        // A double tap seeks 10 s back on the left half and 10 s forward on the right half,
        // clamped at 0; in dual, while locked or with the preference off it does nothing but still
        // consumes the tap.
        public boolean onDoubleTap(MotionEvent e){if(dual||locked||!prefs.getBoolean("double_tap",true))return true;long change=e.getX()>root.getWidth()/2?10000:-10000;player.seekTo(Math.max(0,player.getCurrentPosition()+change));feedback(change>0?"+10 saniye":"−10 saniye");return true;}
    });
    // All touches on the video go through gesture(), which decides between swipes, slides and the
    // detector.
    playerView.setOnTouchListener((v,e)->gesture(e));
        // In dual mode a tap on the small view swaps the screens, or opens the small picker if
        // nothing is playing there; long presses open dual options on the small view and the big
        // picker on the big one.
        if(dual){smallView=video(swapped?player:smallPlayer);smallView.setFocusable(true);smallView.setContentDescription("Küçük yayın — OK ile büyük ekrana al");smallView.setOnClickListener(v->{if(smallItem==null)chooseChannel(true);else swap();});smallView.setOnLongClickListener(v->{dualOptions();return true;});smallView.setBackground(Ui.bg(0xff000000,Ui.TEAL,3,14,this));root.addView(smallView);placeSmall();playerView.setOnLongClickListener(v->{chooseChannel(false);return true;});}
        // TV starts with controls hidden, so the root takes focus and receives the D-pad keys.
        if(tv){if(controls)playFocus();else hideControls();}
    }

    /**
     * Square icon button, 44 dp on TV and 38 dp on touch, with the label as content description
     * for accessibility.
     */
    private TextView control(String icon,String label,Runnable action){TextView b=Ui.button(this,icon,0x661b2227,action);b.setTextSize(18);b.setMinHeight(0);Ui.iconSize(b,tv?22:20);b.setPadding(dp(6),dp(6),dp(6),dp(6));b.setContentDescription(label);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(tv?44:38),dp(tv?44:38));p.leftMargin=dp(5);b.setLayoutParams(p);return b;}

    /**
     * Posted so that focus is requested after the current layout pass. Focus goes to the root when
     * TV controls are hidden, otherwise to the small view in dual mode, then to the seek bar for
     * seekable non-live TV items, and else to play.
     */
    private void playFocus(){
        handler.post(()->{
            if(menuOpen)return;
            if(tv&&!controls){root.requestFocus();return;}
            if(dual&&smallView!=null)smallView.requestFocus();
            else if(tv&&!live()&&canRemoteSeek()&&seek!=null)seek.requestFocus();
            else if(play!=null)play.requestFocus();
        });
    }

    /**
     * Returns false on TV so touches reach normal handling. Each touch-down records a baseline for
     * position, volume and brightness; an unset window brightness (negative) counts as 0.5.
     */
    private boolean gesture(MotionEvent e) {
        if (tv) return false;
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            downX = e.getX(); downY = e.getY(); initialVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            initialBrightness = getWindow().getAttributes().screenBrightness; if (initialBrightness < 0) initialBrightness = .5f;
            sliding = false;
            channelSwiping = false;
        }
        if (!locked && !dual && !menuOpen && live()) {
            float dx = e.getX() - downX, dy = e.getY() - downY;
            // A horizontal swipe on a live item starts when the finger moves over 20 dp sideways
            // and 1.5 times farther sideways than vertically; a synthetic cancel resets the
            // detector so the touch can't also end as a tap or long press.
            if (e.getActionMasked() == MotionEvent.ACTION_MOVE && !sliding && !channelSwiping
                    && Math.abs(dx) > dp(20) && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                channelSwiping = true;
                MotionEvent cancel = MotionEvent.obtain(e);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                detector.onTouchEvent(cancel); cancel.recycle();
            }
            if (channelSwiping) {
                if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    channelSwiping = false;
                    // The swipe changes channel only on release beyond 64 dp or 12% of the width,
                    // whichever is larger: on a 2400 px wide root that is 288 px. Swiping left (dx
                    // < 0) goes to the next channel.
                    if (e.getActionMasked() == MotionEvent.ACTION_UP
                            && Math.abs(dx) > Math.max(dp(64), root.getWidth() * .12f)
                            && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                        playerView.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                        next(dx < 0 ? 1 : -1);
                    }
                }
                return true;
            }
        }
        // A vertical slide needs 24 dp of travel and 1.25 times more vertical than horizontal
        // movement. The change is the fraction of the height moved times 1.6: with a maximum
        // volume of 15, moving up a quarter of the height adds round(15 × 0.25 × 1.6) = 6 steps.
        if (e.getAction() == MotionEvent.ACTION_MOVE && !locked && !dual && prefs.getBoolean("gestures", true)) {
            float delta = (downY - e.getY()) / Math.max(1, root.getHeight());
            if (Math.abs(e.getY() - downY) > dp(24) && Math.abs(e.getY() - downY) > Math.abs(e.getX() - downX) * 1.25f) {
                sliding = true;
                // The right half sets media volume and the left half sets window brightness,
                // chosen by where the finger first went down.
                if (downX > root.getWidth() / 2) {
                    int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    int value = Math.max(0, Math.min(max, initialVolume + Math.round(max * delta * 1.6f)));
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
                    feedback("Ses  " + Math.round(value * 100f / max) + "%");
                } else {
                    // Brightness is clamped to 0.02..1 so the screen can't go fully dark.
                    float value = Math.max(.02f, Math.min(1f, initialBrightness + delta * 1.6f));
                    WindowManager.LayoutParams lp = getWindow().getAttributes(); lp.screenBrightness = value; getWindow().setAttributes(lp);
                    feedback("Parlaklık  " + Math.round(value * 100) + "%");
                }
                return true;
            }
        }
        // Once a slide has started, the rest of the gesture is swallowed until the finger lifts,
        // so it can't end as a tap.
        if (sliding) { if (e.getAction() == MotionEvent.ACTION_UP) sliding = false; return true; }
        detector.onTouchEvent(e); return true;
    }

    /**
     * Volume and brightness messages sit at the bottom above the bottom bar (at least 100/124 dp,
     * 23% of the height, or the bar height plus 16 dp); other messages are centered. Each call
     * restarts the 700 ms timer, so repeated updates keep one bubble visible.
     */
    private void feedback(String text) {
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(-2, dp(32));
        boolean volumeOrBrightness = text.startsWith("Ses") || text.startsWith("Parlaklık");
        p.gravity = volumeOrBrightness ? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL : Gravity.CENTER;
        int offset = Math.max(dp(wide() ? 100 : 124), Math.round(root.getHeight() * .23f));
        if (bottom != null) offset = Math.max(offset, bottom.getHeight() + dp(16));
        p.setMargins(dp(24), 0, dp(24), volumeOrBrightness ? offset : 0);
        feedback.setLayoutParams(p);
        feedback.setText(text); feedback.setVisibility(View.VISIBLE); handler.removeCallbacks(clearFeedback); handler.postDelayed(clearFeedback, 700);
    }

    /**
     * In dual mode the title follows whichever item is on the big view and falls back to a prompt
     * when nothing is chosen there.
     */
    private void updateLabels(){if(title!=null)title.setText(dual?((swapped?smallItem:current)==null?"Yayın seç":(swapped?smallItem:current).title):current.title);}

    /**
     * Does nothing in PiP and shows the unlock chip instead while locked. It restores the full
     * bars after a seek preview, restarts the 6 s auto-hide, and on TV moves focus onto the
     * controls only when nothing else holds it.
     */
    private void showControls(){if(isInPictureInPictureMode())return;if(locked){showUnlock();return;}setSeekPreview(false);overlay.setVisibility(View.VISIBLE);controls=true;positionChannelInfo();handler.removeCallbacks(hide);handler.postDelayed(hide,6000);if(tv&&(getCurrentFocus()==null||getCurrentFocus()==root))playFocus();}

    /**
     * Also moves the channel card back down, and on TV gives focus to the root so D-pad keys keep
     * reaching dispatchKeyEvent.
     */
    private void hideControls(){overlay.setVisibility(View.GONE);controls=false;positionChannelInfo();if(tv)root.requestFocus();}

    /**
     * During a held-key seek with controls hidden, only the bottom bar's seek bar and time remain,
     * so the user sees the target without the full controls.
     */
    private void setSeekPreview(boolean previewing) {
        top.setVisibility(previewing ? View.GONE : View.VISIBLE);
        title.setVisibility(previewing ? View.GONE : View.VISIBLE);
        if (playbackActions != null) {
            for (int i = 0; i < playbackActions.getChildCount(); i++) {
                View child = playbackActions.getChildAt(i);
                if (child != time) child.setVisibility(previewing ? View.GONE : View.VISIBLE);
            }
        }
        if (previewing) intro.setVisibility(View.GONE);
    }

    /**
     * Held-key seek needs a known duration and a seekable item, and is never offered in dual mode.
     */
    private boolean canRemoteSeek() {return player != null && !dual && player.getDuration() > 0 && player.isCurrentMediaItemSeekable();}
    /**
     * Saves the key, controls state and play state, then pauses while the target moves. Left seeks
     * backwards and right forwards. The first advance comes 400 ms later so a short press stays a
     * small step.
     */
    private void beginRemoteSeek(int key) {
        if (!canRemoteSeek()) {feedback("Bu yayında sarma kullanılamıyor"); return;}
        remoteSeekKey = key;
        remoteSeekWithControls = controls;
        resumeAfterRemoteSeek = player.getPlayWhenReady();
        remoteSeek.begin(player.getCurrentPosition(), player.getDuration(), key == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1, SystemClock.uptimeMillis());
        player.pause();
        if (remoteSeekWithControls) showControls();
        else {
            setSeekPreview(true);
            overlay.setVisibility(View.VISIBLE);
            root.requestFocus();
        }
        handler.removeCallbacks(hide);
        seek.setVisibility(View.VISIBLE);
        if (remoteSeekWithControls) seek.requestFocus();
        updateRemoteSeek();
        handler.postDelayed(advanceRemoteSeek, 400);
    }
    /**
     * Shows the pending target, not the real position, on the seek bar and time, on the same
     * 0..1000 scale as tick.
     */
    private void updateRemoteSeek() {
        if (seek == null || !remoteSeek.active()) return;
        seek.setProgress((int) (remoteSeek.target() * 1000 / player.getDuration()));
        time.setText(format(remoteSeek.target()) + " / " + format(player.getDuration()));
    }
    /**
     * Only a committed finish seeks; both paths restore the saved play-when-ready state and the
     * earlier controls state. Focus loss, configuration change and onPause call it with false.
     */
    private void finishRemoteSeek(boolean commit) {
        if (!remoteSeek.active()) return;
        handler.removeCallbacks(advanceRemoteSeek);
        long target = remoteSeek.target();
        remoteSeek.finish();
        if (commit) player.seekTo(target);
        player.setPlayWhenReady(resumeAfterRemoteSeek);
        if (remoteSeekWithControls) showControls(); else hideControls();
    }
    /**
     * On TV with hidden controls a play/pause key toggles without bringing the controls up.
     */
    private void togglePlay(){if(player.isPlaying())player.pause();else player.play();if(!tv||controls)showControls();}

    /**
     * Refreshes at once when turned on, instead of waiting up to a second for tick.
     */
    private void toggleStatistics(){statistics=!statistics;stats.setVisibility(statistics?View.VISIBLE:View.GONE);if(statistics)updateStatistics(player.getCurrentPosition());}

    /**
     * Keeps the card clear of the left and bottom cutout and, when controls show, raises it above
     * the bottom bar by at least 110 dp. Its width is capped at the screen width minus 32 dp and
     * the left inset.
     */
    private void positionChannelInfo(){
        if(channelInfo==null)return;
        FrameLayout.LayoutParams p=(FrameLayout.LayoutParams)channelInfo.getLayoutParams();
        int left=0,bottomInset=0;
        if(Build.VERSION.SDK_INT>=28&&root.getRootWindowInsets()!=null&&root.getRootWindowInsets().getDisplayCutout()!=null){
            android.view.DisplayCutout cutout=root.getRootWindowInsets().getDisplayCutout();left=cutout.getSafeInsetLeft();bottomInset=cutout.getSafeInsetBottom();
        }
        p.width=Math.min(dp(tv?380:290),getResources().getDisplayMetrics().widthPixels-dp(32)-left);
        p.setMargins(dp(16)+left,0,dp(16),dp(24)+bottomInset+(controls?Math.max(dp(110),bottom.getHeight()):0));
        channelInfo.setLayoutParams(p);
    }

    /**
     * Skipped in PiP. The number is the 1-based queue position, or a fixed label when current
     * isn't in the queue. The logo is cleared before loading so an old image can't stay in view,
     * and the card fades out after 2.5 s.
     */
    private void showChannelInfo(){
        if(channelInfo==null||current==null||isInPictureInPictureMode()||enteringPip)return;
        channelInfoRevision++;channelInfo.animate().cancel();handler.removeCallbacks(dismissChannelInfo);
        int index=ItemIdentity.indexOf(Playback.queue,current);
        channelInfoNumber.setText(index<0?"TV":String.valueOf(index+1));
        channelInfoTitle.setText(current.title);channelInfoCategory.setText(current.category);
        channelInfoLogo.setImageDrawable(null);Ui.image(channelInfoLogo,current.poster);
        channelInfo.setContentDescription("Kanal bilgisi: "+current.title);
        channelInfo.setAlpha(1f);channelInfo.setVisibility(View.VISIBLE);positionChannelInfo();
        handler.postDelayed(dismissChannelInfo,2500);
    }

    /**
     * Bumps the revision so a fade already running can't act, and hides the card at once.
     */
    private void hideChannelInfo(){
        channelInfoRevision++;handler.removeCallbacks(dismissChannelInfo);
        if(channelInfo!=null){channelInfo.animate().cancel();channelInfo.setVisibility(View.GONE);}
    }

    /**
     * Moves through the queue without wrapping: at index 0, direction -1 gives -1, so only a
     * message is shown. Does nothing in dual mode.
     */
    private void next(int direction){
        if(dual)return;
        int wanted=Playback.index+direction;
        if(wanted<0||wanted>=Playback.queue.size()){
            feedback("Başka içerik yok");
            return;
        }
        Playback.index=wanted;countdown.setVisibility(View.GONE);start(Playback.queue.get(Playback.index),false);
    }

    /**
     * The frame-rate meter is sampled on every call, even while the panel is hidden, so it already
     * has data when the panel opens; rendered stays -1 when there are no decoder counters.
     */
    private void updateStatistics(long pos){
        DecoderCounters counters=player.getVideoDecoderCounters();int rendered=-1,dropped=-1;
        if(counters!=null){counters.ensureUpdated();rendered=counters.renderedOutputBufferCount;dropped=counters.droppedBufferCount;}
        float measuredFps=frameRate.sample(rendered,SystemClock.elapsedRealtime(),player.isPlaying());
        if(!statistics||stats==null||isInPictureInPictureMode())return;
        Format videoFormat=player.getVideoFormat(),audioFormat=player.getAudioFormat();
        String resolution=videoFormat==null||videoFormat.width<=0||videoFormat.height<=0?"—":videoFormat.width+" × "+videoFormat.height;
        // Measured frame rate wins over the declared format rate; with neither, and while playing,
        // the text says it is still measuring.
        float displayedFps=!Float.isNaN(measuredFps)?measuredFps:(videoFormat!=null&&videoFormat.frameRate>0?videoFormat.frameRate:Float.NaN);
        String fps=!player.isPlaying()?(player.getPlayWhenReady()?"Bekleniyor":"Duraklatıldı"):Float.isNaN(displayedFps)?"Ölçülüyor":String.format(Locale.US,"%.1f",displayedFps);
        String vCodec=videoFormat==null?"—":videoFormat.codecs!=null?videoFormat.codecs:videoFormat.sampleMimeType!=null?videoFormat.sampleMimeType:"—";
        String aCodec=audioFormat==null?"—":audioFormat.codecs!=null?audioFormat.codecs:audioFormat.sampleMimeType!=null?audioFormat.sampleMimeType:"—";
        // Bitrate prefers the declared average, then the measured rate, then the declared peak,
        // and for audio-only streams the audio average.
        VideoBitrateMeter bitrateMeter=bitrateMeters.get(player);double measuredBitrate=bitrateMeter==null?Double.NaN:bitrateMeter.bitsPerSecond();
        String bitrate;
        if(videoFormat!=null&&videoFormat.averageBitrate>0)bitrate=bitRateText(videoFormat.averageBitrate);
        else if(!Double.isNaN(measuredBitrate)&&measuredBitrate>0)bitrate=bitRateText(measuredBitrate)+" (ölçülen)";
        else if(videoFormat!=null&&videoFormat.peakBitrate>0)bitrate=bitRateText(videoFormat.peakBitrate)+" (tepe)";
        else if(videoFormat==null&&audioFormat!=null&&audioFormat.averageBitrate>0)bitrate=bitRateText(audioFormat.averageBitrate)+" (ses)";
        else bitrate="Ölçülüyor";
        // Buffer time is buffered position minus current position in whole seconds, never
        // negative.
        stats.setText("Video: "+resolution+"\nFPS: "+fps+"\nCodec: "+vCodec+"\nSes: "+aCodec+"\nBit hızı: "+bitrate+"\nArabellek: "+Math.max(0,(player.getBufferedPosition()-pos)/1000)+" sn\nAtlanan kare: "+(dropped>=0?String.valueOf(dropped):"—"));
    }

    /**
     * Values of 1,000,000 or more show in Mbps with two decimals (2,500,000 gives "2.50 Mbps"),
     * smaller ones in whole kbps (800,000 gives "800 kbps").
     */
    private static String bitRateText(double bitsPerSecond){return bitsPerSecond>=1_000_000?String.format(Locale.US,"%.2f Mbps",bitsPerSecond/1_000_000):String.format(Locale.US,"%.0f kbps",bitsPerSecond/1_000);}

    /**
     * 3,725,000 ms gives 01:02:05 and 65,000 ms gives 01:05; negative input shows as 00:00.
     */
    private static String format(long ms){long s=Math.max(0,ms/1000);return s>=3600?String.format(Locale.US,"%02d:%02d:%02d",s/3600,s/60%60,s%60):String.format(Locale.US,"%02d:%02d",s/60,s%60);}
    /**
     * Live items and a zero position are not saved. Reaching 90% marks an episode watched, and
     * within 5 s of the end the stored position is 0: at 597,000 of 600,000 ms nothing will be
     * offered for resume.
     */
    private void saveProgress(){if(player!=null&&current!=null&&!live()&&player.getCurrentPosition()>0){long d=player.getDuration(),p=player.getCurrentPosition();if(isEpisode()&&d>0&&p>=d*.9)library.watched(current,true);progress.edit().putLong(progressKey(),d>0&&p>d-5000?0:p).apply();}}
    /**
     * Bumping channelBrowseRequest makes pending catalog callbacks drop out. TV returns to hidden
     * controls if they were hidden before the menu opened; otherwise controls come back with
     * focus.
     */
    private void closeMenu(){if(menu!=null){root.removeView(menu);menu=null;}menuOpen=false;channelListShowing=false;channelBrowseRequest++;if(tv&&!controlsBeforeMenu)hideControls();else{showControls();playFocus();}}
    private LinearLayout openPanel(String label,Runnable back){return openPanel(label,back,"Menüden geri");}
    /**
     * Replaces any open panel and returns its content column. controlsBeforeMenu is saved only
     * when no menu was open, so moving between panels keeps the state from before the first one.
     * The panel is up to 240/280 dp wide and placed below the cutout at top right.
     */
    private LinearLayout openPanel(String label,Runnable back,String backContentDescription){hideChannelInfo();channelListShowing=false;channelBrowseRequest++;if(menu!=null)root.removeView(menu);menu=new FrameLayout(this);menu.setBackground(Ui.bg(0xf20f1418,0xff303c43,1,10,this));LinearLayout p=Ui.col(this);p.setPadding(dp(8),dp(6),dp(8),dp(6));menu.addView(p,new FrameLayout.LayoutParams(-1,-2));LinearLayout h=Ui.row(this);TextView backButton=Ui.button(this,"‹",0,back);backButton.setMinHeight(0);backButton.setContentDescription(backContentDescription);h.addView(backButton,new LinearLayout.LayoutParams(dp(32),dp(32)));TextView t=Ui.bold(this,label,13,Ui.WHITE);h.addView(t,new LinearLayout.LayoutParams(0,-2,1));TextView closeButton=Ui.button(this,"×",0,this::closeMenu);closeButton.setMinHeight(0);closeButton.setTextSize(19);closeButton.setPadding(0,0,0,0);closeButton.setContentDescription("Menüyü kapat");h.addView(closeButton,new LinearLayout.LayoutParams(dp(32),dp(32)));p.addView(h,new LinearLayout.LayoutParams(-1,dp(36)));View divider=new View(this);divider.setBackgroundColor(0xff253037);p.addView(divider,new LinearLayout.LayoutParams(-1,dp(1)));p.addView(Ui.gap(this,4));int screen=root.getWidth()>0?root.getWidth():getResources().getDisplayMetrics().widthPixels,w=Math.min(dp(tv?280:240),screen-dp(24));FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(w,-2,Gravity.TOP|Gravity.RIGHT);int rightCutout=0,topCutout=0;if(Build.VERSION.SDK_INT>=28&&root.getRootWindowInsets()!=null){android.view.DisplayCutout cutout=root.getRootWindowInsets().getDisplayCutout();if(cutout!=null){rightCutout=cutout.getSafeInsetRight();topCutout=cutout.getSafeInsetTop();}}lp.setMargins(dp(12),Math.max(topCutout+dp(8),dp(wide()?44:56)),rightCutout+dp(12),dp(12));root.addView(menu,lp);if(!menuOpen)controlsBeforeMenu=controls;menuOpen=true;overlay.setVisibility(View.GONE);controls=false;handler.removeCallbacks(hide);return p;}
    /**
     * Items aren't focusable so the D-pad moves the list selection itself, which the selector
     * drawable highlights.
     */
    private ListView compactList(){ListView l=new ListView(this);l.setDivider(new android.graphics.drawable.ColorDrawable(0xff202a30));l.setDividerHeight(dp(1));l.setSelector(Ui.bg(0xff194044,0,0,6,this));l.setDrawSelectorOnTop(false);l.setVerticalScrollBarEnabled(false);l.setItemsCanFocus(false);return l;}

    /**
     * Back leads to settings, except from the settings panel, whose back closes the menu. Each
     * label splits at its first newline into a title and a one-line subtitle, and labels and
     * actions must have the same order.
     */
    private void panel(String head,List<String> labels,List<Runnable> actions){LinearLayout p=openPanel(head,head.equals("Oynatıcı Ayarları")?this::closeMenu:this::settings);ListView list=compactList();list.setAdapter(new android.widget.BaseAdapter(){public int getCount(){return labels.size();}public Object getItem(int i){return labels.get(i);}public long getItemId(int i){return i;}public View getView(int i,View row,android.view.ViewGroup g){LinearLayout r=Ui.row(PlayerActivity.this);r.setPadding(dp(8),dp(6),dp(6),dp(6));String fullLabel=labels.get(i);String[] parts=fullLabel.split("\\n",2);LinearLayout text=Ui.col(PlayerActivity.this);text.addView(Ui.bold(PlayerActivity.this,parts[0],12,Ui.WHITE));if(parts.length>1){TextView subtitle=Ui.text(PlayerActivity.this,parts[1],10,Ui.MUTED);subtitle.setSingleLine(true);subtitle.setEllipsize(TextUtils.TruncateAt.END);text.addView(subtitle);}r.addView(text,new LinearLayout.LayoutParams(0,-2,1));r.addView(Ui.text(PlayerActivity.this,"›",17,Ui.MUTED));r.setMinimumHeight(dp(tv?48:parts.length>1?44:38));r.setContentDescription(fullLabel.replace('\n',' '));return r;}});list.setOnItemClickListener((parent,v,i,l)->actions.get(i).run());p.addView(list,new LinearLayout.LayoutParams(-1,-2));if(tv){list.requestFocus();list.setSelection(0);}}

    /**
     * Single mode only. The subtitles show current values, so the toggles reopen settings to
     * redraw them. External playback offers a chooser for the URL as video and shows a message
     * when nothing can handle it.
     */
    private void settings(){if(dual)return;panel("Oynatıcı Ayarları",Arrays.asList("Harici Aç\nVLC, sistem oynatıcısı","Ses\nDil ve ses parçaları","Altyazı\nDil ve erişilebilirlik","Hız\n"+player.getPlaybackParameters().speed+"x","Görüntü Oranı\nSığdır / Doldur / 4:3 / 16:9","Uyku\n"+(sleepAt==0?"Kapalı":"Etkin"),"Gelişmiş İstatistikler\n"+(statistics?"Açık":"Kapalı"),"Yön Kilidi\n"+(directionLocked?"Açık":"Kapalı"),"PiP Modu\nKüçük ekran","Kilitle\nDokunma kilidi"),Arrays.asList(()->{Intent i=new Intent(Intent.ACTION_VIEW);i.setDataAndType(Uri.parse(current.url),"video/*");try{startActivity(Intent.createChooser(i,"Harici oynatıcı"));}catch(Exception e){Ui.toast(this,"Uygun oynatıcı bulunamadı.");}},()->trackPicker(C.TRACK_TYPE_AUDIO),()->trackPicker(C.TRACK_TYPE_TEXT),this::speedPicker,this::aspectPicker,this::sleepPicker,()->{toggleStatistics();settings();},()->{directionLocked=!directionLocked;setRequestedOrientation(directionLocked?(wide()?ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_PORTRAIT):(tv?ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR));settings();},this::pip,this::lock));}

    /**
     * Marks the current speed when it is within 0.01 of an option; picking one returns to
     * settings.
     */
    private void speedPicker(){float[] speeds={.5f,.75f,1f,1.25f,1.5f,2f};List<String> labels=new ArrayList<>();List<Runnable> actions=new ArrayList<>();for(float v:speeds){labels.add(v+"x"+(Math.abs(player.getPlaybackParameters().speed-v)<.01?"  ✓":""));actions.add(()->{player.setPlaybackSpeed(v);settings();});}panel("Hız",labels,actions);}

    /**
     * Each choice is saved at once, so the aspect survives restarts via onCreate.
     */
    private void aspectPicker() {
        String[] names = {"Sığdır", "Doldur", "4:3", "16:9"};
        List<Runnable> actions = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            int value = i;
            actions.add(() -> {aspectChoice = value; prefs.edit().putInt("aspect", value).apply(); fullscreen(); applyAspect(); settings();});
        }
        panel("Görüntü Oranı", Arrays.asList(names), actions);
    }

    /**
     * Zoom for 1, fill into a sized box for 2 and 3, fit otherwise. For 4:3 in a 1920×1080 layer,
     * 1.78 > 1.33, so the box is 1440×1080, centered. An unmeasured layer returns early and keeps
     * the old layout, which is why layout() posts this.
     */
    private void applyAspect() {
        if (playerView == null || root == null) return;
        playerView.setResizeMode(aspectChoice == 1 ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM : aspectChoice > 1 ? AspectRatioFrameLayout.RESIZE_MODE_FILL : AspectRatioFrameLayout.RESIZE_MODE_FIT);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER);
        if (aspectChoice > 1) {
            int availableWidth = videoLayer.getWidth(), availableHeight = videoLayer.getHeight();
            if (availableWidth == 0 || availableHeight == 0) return;
            float ratio = aspectChoice == 2 ? 4f / 3f : 16f / 9f;
            if ((float) availableWidth / availableHeight > ratio) {
                p.width = (int) (availableHeight * ratio); p.height = availableHeight;
            } else {
                p.width = availableWidth; p.height = (int) (availableWidth / ratio);
            }
        }
        playerView.setLayoutParams(p);
    }

    /**
     * Sets an absolute deadline that tick checks; minutes are multiplied as long, and 0 turns the
     * timer off.
     */
    private void sleepPicker(){int[] mins={0,15,30,45,60,90,120};List<String> labels=new ArrayList<>();List<Runnable> actions=new ArrayList<>();for(int m:mins){labels.add(m==0?"Kapalı":m+" dakika");actions.add(()->{sleepAt=m==0?0:System.currentTimeMillis()+m*60000L;settings();});}panel("Uyku",labels,actions);}

    /**
     * Subtitles get an off entry that disables the text type. Each supported track in a group of
     * this type is listed with its language or index and label; choosing it re-enables the type
     * and sets an override for that group. With no tracks, one placeholder row leads back to
     * settings.
     */
    private void trackPicker(int type){List<String> labels=new ArrayList<>();List<Runnable> actions=new ArrayList<>();if(type==C.TRACK_TYPE_TEXT){labels.add("Kapalı");actions.add(()->{player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(type,true).build());settings();});}for(Tracks.Group g:player.getCurrentTracks().getGroups()){if(g.getType()!=type)continue;for(int i=0;i<g.length;i++){if(!g.isTrackSupported(i))continue;int idx=i;Format f=g.getTrackFormat(i);String text=(f.language==null?"Parça "+(i+1):f.language.toUpperCase(Locale.ROOT))+(f.label==null?"":" · "+f.label)+(g.isTrackSelected(i)?"  ✓":"");labels.add(text);actions.add(()->{player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(type,false).setOverrideForType(new TrackSelectionOverride(g.getMediaTrackGroup(),idx)).build());settings();});}}if(labels.isEmpty()){labels.add("Bu yayında kullanılabilir parça yok");actions.add(this::settings);}panel(type==C.TRACK_TYPE_AUDIO?"Ses":"Altyazı",labels,actions);}

    /**
     * Closes the menu, hides the controls and the countdown, and shows the unlock chip; touches
     * and keys then only show the chip.
     */
    private void lock(){closeMenu();locked=true;overlay.setVisibility(View.GONE);countdown.setVisibility(View.GONE);showUnlock();}
    /**
     * Created on first use and removed on unlock. A tap only keeps it showing; a long press clears
     * the lock and restores controls. It hides 1.8 s after the last show, and takes focus on TV so
     * OK can reach it.
     */
    private void showUnlock(){if(unlock==null){unlock=Ui.row(this);Ui.pad(unlock,10,5);unlock.setMinimumHeight(dp(32));Ui.focus(unlock,0xb917252a,0);unlock.addView(Ui.icon(this,"lock",Ui.WHITE),new LinearLayout.LayoutParams(dp(17),dp(17)));TextView text=Ui.text(this,"Basılı tut",10,Ui.WHITE);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,-2);lp.leftMargin=dp(6);unlock.addView(text,lp);unlock.setContentDescription("Kilidi açmak için basılı tut");unlock.setOnClickListener(v->showUnlock());unlock.setOnLongClickListener(v->{handler.removeCallbacks(hideUnlock);locked=false;root.removeView(unlock);unlock=null;showControls();playFocus();return true;});FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(-2,-2,Gravity.TOP|Gravity.RIGHT);p.setMargins(0,dp(14),dp(16),0);root.addView(unlock,p);positionUnlock(root.getRootWindowInsets());}unlock.setVisibility(View.VISIBLE);handler.removeCallbacks(hideUnlock);handler.postDelayed(hideUnlock,1800);if(tv)unlock.requestFocus();}

    /**
     * Moves the chip below the top cutout and left of the right cutout; it has no effect before
     * the chip exists or without insets.
     */
    private void positionUnlock(WindowInsets insets){
        if(unlock==null||insets==null)return;
        int topInset=0,rightInset=0;
        if(Build.VERSION.SDK_INT>=28){android.view.DisplayCutout cutout=insets.getDisplayCutout();if(cutout!=null){topInset=cutout.getSafeInsetTop();rightInset=cutout.getSafeInsetRight();}}
        FrameLayout.LayoutParams p=(FrameLayout.LayoutParams)unlock.getLayoutParams();
        p.topMargin=dp(14)+topInset;
        p.rightMargin=dp(16)+rightInset;
        unlock.setLayoutParams(p);
    }

    /**
     * Asks for 16:9 PiP starting from the video's screen rect, then opens the home screen when PiP
     * was accepted. enteringPip keeps onPause and onStop from pausing in between, and is cleared
     * again on refusal or error.
     */
    private void pip(){if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)){Ui.toast(this,"Bu cihaz PiP modunu desteklemiyor.");return;}try{closeMenu();enteringPip=true;Rect source=new Rect();playerView.getGlobalVisibleRect(source);if(enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(new Rational(16,9)).setSourceRectHint(source).build())){Intent home=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);startActivity(home);}else{enteringPip=false;Ui.toast(this,"PiP iznini cihaz ayarlarından aç.");}}catch(Exception e){enteringPip=false;Ui.toast(this,"Bu cihazda küçük ekran kullanılamıyor.");}}

    /**
     * A new launch stops both players, clears every handler callback and recreates the activity,
     * so onCreate reads the Playback queue again.
     */
    @Override protected void onNewIntent(Intent i){super.onNewIntent(i);setIntent(i);saveProgress();handler.removeCallbacksAndMessages(null);if(player!=null)player.stop();if(smallPlayer!=null)smallPlayer.stop();smallItem=null;recreate();}

    /**
     * In PiP every overlay, bubble and card is hidden, and statistics show again on return only if
     * turned on; an open menu is removed instead of closed, so controls don't come back inside the
     * small window.
     */
    @Override public void onPictureInPictureModeChanged(boolean inPip, Configuration config){super.onPictureInPictureModeChanged(inPip,config);enteringPip=false;if(overlay==null)return;overlay.setVisibility(inPip?View.GONE:View.VISIBLE);stats.setVisibility(inPip||!statistics?View.GONE:View.VISIBLE);intro.setVisibility(View.GONE);countdown.setVisibility(View.GONE);feedback.setVisibility(View.GONE);hideChannelInfo();if(unlock!=null)unlock.setVisibility(View.GONE);
        if(inPip&&menu!=null){root.removeView(menu);menu=null;menuOpen=false;}}

    /**
     * If current is missing from the channel list but sits in a queue of more than one item, the
     * queue becomes the list. Otherwise the category named by current.category is loaded; when it
     * isn't found, or the lookup fails, the category list opens.
     */
    private void channelList(){
        if(current!=null&&ItemIdentity.indexOf(Playback.channels,current)<0&&Playback.queue.size()>1&&ItemIdentity.indexOf(Playback.queue,current)>=0)Playback.channels=new ArrayList<>(Playback.queue);
        if(current!=null&&ItemIdentity.indexOf(Playback.channels,current)<0){
            LinearLayout panel=openPanel("Kanallar",this::closeMenu);TextView status=Ui.text(this,"İzlenen kanalın kategorisi yükleniyor…",12,Ui.MUTED);panel.addView(status);FrameLayout expected=menu;int request=channelBrowseRequest;
            // Both callbacks check that the same panel and request are still live, so a late reply
            // can't fill a menu that was closed or replaced.
            channelCatalog.categories("live",(categories,error)->runOnUiThread(()->{if(menu!=expected||request!=channelBrowseRequest||!menuOpen)return;Catalog.Category found=null;for(Catalog.Category category:categories)if(category.name.equals(current.category)){found=category;break;}if(error!=null||found==null){channelCategories(false,false);return;}channelCatalog.loadCategory("live",found,(channels,loadError)->runOnUiThread(()->{if(menu!=expected||request!=channelBrowseRequest||!menuOpen)return;if(loadError!=null)status.setText(loadError);else{Playback.channels=new ArrayList<>(channels);channelPanel(false,false);}}));}));
            return;
        }
        channelPanel(false,false);
    }

    /**
     * Posted so the list has its items; it skips a menu that changed, an index outside the list,
     * and a negative index.
     */
    private void revealListItem(ListView targetList, int targetIndex, int targetOffset, FrameLayout expectedMenu) {
        targetList.post(() -> {
            if (menu != expectedMenu || !menuOpen || targetIndex < 0 || targetIndex >= targetList.getCount()) return;
            if (tv) targetList.requestFocus();
            targetList.setSelectionFromTop(targetIndex, targetOffset);
        });
    }

    /**
     * Dual-mode entry into the channel browser; forSmall picks which player gets the chosen
     * channel.
     */
    private void chooseChannel(boolean forSmall){channelPanel(true,forSmall);}

    /**
     * Single-line search box added to the panel column; suggestions are turned off.
     */
    private android.widget.EditText panelSearch(LinearLayout p,String hint){android.widget.EditText search=new android.widget.EditText(this);search.setTextColor(Ui.WHITE);search.setHintTextColor(Ui.MUTED);search.setHint(hint);search.setTextSize(12);search.setSingleLine(true);search.setInputType(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);search.setPadding(dp(10),0,dp(10),0);search.setBackground(Ui.bg(0xff1b242a,0,0,6,this));LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(-1,dp(32));sp.setMargins(dp(2),dp(5),dp(2),dp(6));p.addView(search,sp);return search;}

    /**
     * Loads the live categories into a searchable list. Errors or an empty result show a status
     * line with a retry button, and every callback is dropped once the activity is finishing or
     * the panel has changed.
     */
    private void channelCategories(boolean dualSelection,boolean secondary){
        channelBrowserDual=dualSelection;channelBrowserSecondary=secondary;
        LinearLayout p=openPanel("Kategoriler",this::closeMenu);FrameLayout expected=menu;int request=channelBrowseRequest;android.widget.EditText search=panelSearch(p,"Kategori ara");TextView status=Ui.text(this,"Kategoriler yükleniyor…",12,Ui.MUTED);Ui.pad(status,8,10);p.addView(status);
        channelCatalog.categories("live",(groups,error)->runOnUiThread(()->{if(isFinishing()||isDestroyed()||menu!=expected||!menuOpen||request!=channelBrowseRequest)return;if(error!=null||groups.isEmpty()){status.setText(error==null?"Kategori bulunamadı.":error);TextView retry=Ui.button(this,"Yeniden dene",Ui.SURFACE,()->channelCategories(dualSelection,secondary));retry.setTextSize(12);retry.setMinHeight(0);p.addView(retry);return;}
            p.removeView(status);List<String> names=new ArrayList<>();for(Catalog.Category g:groups)names.add(g.name);ArrayAdapter<String> categories=new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,names){public View getView(int position,View row,ViewGroup parent){TextView item=(TextView)super.getView(position,row,parent);item.setTextColor(Ui.WHITE);item.setTextSize(12);item.setMaxLines(1);item.setEllipsize(TextUtils.TruncateAt.END);item.setPadding(dp(9),0,dp(9),0);item.setMinHeight(dp(tv?44:38));item.setLayoutParams(new android.widget.AbsListView.LayoutParams(-1,dp(tv?44:38)));return item;}};ListView list=compactList();list.setAdapter(categories);p.addView(list,new LinearLayout.LayoutParams(-1,-2));
            // A tap remembers the category and its row offset and claims a new request id, so only
            // the most recent category load may open the channel list; the keyboard is hidden
            // before switching.
            search.addTextChangedListener(new android.text.TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){categories.getFilter().filter(s);}public void afterTextChanged(android.text.Editable s){}});list.setOnItemClickListener((a,v,i,id)->{String name=categories.getItem(i);categorySelectionName=name;categorySelectionOffset=Math.max(0,v.getTop());for(Catalog.Category g:groups)if(g.name.equals(name)){int loadRequest=++channelBrowseRequest;status.setText(g.name+" yükleniyor…");if(status.getParent()==null)p.addView(status,2);channelCatalog.loadCategory("live",g,(channels,loadError)->runOnUiThread(()->{if(isFinishing()||isDestroyed()||menu!=expected||!menuOpen||loadRequest!=channelBrowseRequest)return;if(loadError!=null||channels.isEmpty())status.setText(loadError==null?"Bu kategoride kanal bulunamadı.":loadError);else{((android.view.inputmethod.InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(search.getWindowToken(),0);Playback.channels=new ArrayList<>(channels);channelQuery="";channelPanel(dualSelection,secondary);}}));break;}});
            // Scrolls back to the last chosen category, or to the current item's category the
            // first time; an unknown name gives -1, clamped to the top.
            String restoreCategory=categorySelectionName.isEmpty()&&current!=null?current.category:categorySelectionName;revealListItem(list,Math.max(0,categories.getPosition(restoreCategory)),categorySelectionOffset,expected);
        }));
    }

    /**
     * With no channels loaded, the categories open instead. The marked row is the small item when
     * choosing for the small surface, and current otherwise.
     */
    private void channelPanel(boolean forSurface,boolean small){
        if(Playback.channels.isEmpty()){channelCategories(forSurface,small);return;}
        // Rows are reused through the tag array of logo and title, so views aren't rebuilt on
        // scroll; the playing item is drawn in teal with a tinted background.
        LinearLayout p=openPanel(forSurface?(small?"Küçük yayın":"Büyük yayın"):"Kanallar",()->channelCategories(forSurface,small),"Kategorilere dön");channelListShowing=true;channelBrowserDual=forSurface;channelBrowserSecondary=small;FrameLayout expected=menu;Catalog.Item playing=forSurface&&small?smallItem:current;android.widget.EditText search=panelSearch(p,"Kanal ara");final List<Catalog.Item> visible=new ArrayList<>(Playback.channels);ListView list=compactList();final BaseAdapter adapter=new BaseAdapter(){public int getCount(){return visible.size();}public Object getItem(int i){return visible.get(i);}public long getItemId(int i){return i;}public View getView(int i,View convertView,android.view.ViewGroup parent){LinearLayout row;ImageView logo;TextView title;if(convertView instanceof LinearLayout){row=(LinearLayout)convertView;Object[] cached=(Object[])row.getTag();logo=(ImageView)cached[0];title=(TextView)cached[1];}else{row=Ui.row(PlayerActivity.this);row.setPadding(dp(6),dp(4),dp(6),dp(4));logo=new ImageView(PlayerActivity.this);logo.setScaleType(ImageView.ScaleType.FIT_CENTER);row.addView(logo,new LinearLayout.LayoutParams(dp(30),dp(24)));title=Ui.text(PlayerActivity.this,"",12,Ui.WHITE);title.setMaxLines(1);title.setEllipsize(TextUtils.TruncateAt.END);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-2,1);p.leftMargin=dp(9);row.addView(title,p);row.setTag(new Object[]{logo,title});}Catalog.Item item=visible.get(i);boolean isCurrent=ItemIdentity.same(item,playing);title.setText(item.title);title.setTextColor(isCurrent?Ui.TEAL:Ui.WHITE);logo.setImageDrawable(null);Ui.image(logo,item.poster);row.setBackground(Ui.bg(isCurrent?0x3320b9b2:0,0,0,6,PlayerActivity.this));row.setMinimumHeight(dp(tv?44:38));row.setContentDescription(item.title+(isCurrent?", oynatılıyor":""));return row;}};list.setAdapter(adapter);list.setEmptyView(null);p.addView(list,new LinearLayout.LayoutParams(-1,-2));
        // Filtering rebuilds visible from Playback.channels with a case-insensitive title match,
        // so positions in the adapter refer to visible, not to the full list.
        search.addTextChangedListener(new android.text.TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void afterTextChanged(android.text.Editable s){}public void onTextChanged(CharSequence s,int a,int b,int c){channelQuery=s.toString();visible.clear();for(Catalog.Item item:Playback.channels)if(item.title.toLowerCase(Locale.ROOT).contains(s.toString().toLowerCase(Locale.ROOT)))visible.add(item);adapter.notifyDataSetChanged();}});
        // The tapped channel is resolved first. For a dual surface the chosen player switches
        // media, audio roles are reset, and a big pick with no small item opens the small picker
        // next. In single mode the channel list becomes the queue and playback starts without
        // resume.
        list.setOnItemClickListener((a,v,i,id)->{Catalog.Item item=visible.get(i);channelSelectionKey=ItemIdentity.key(item);channelSelectionOffset=Math.max(0,v.getTop());int selectRequest=++channelBrowseRequest;channelCatalog.resolve(item,(resolved,error)->runOnUiThread(()->{if(isFinishing()||isDestroyed()||menu!=expected||!menuOpen||selectRequest!=channelBrowseRequest)return;if(error!=null)Ui.toast(this,error);else{((android.view.inputmethod.InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(search.getWindowToken(),0);closeMenu();if(forSurface){if(small){smallItem=resolved;smallPlayer.setMediaItem(MediaItem.fromUri(resolved.url));smallPlayer.prepare();smallPlayer.play();}else{current=resolved;player.setMediaItem(MediaItem.fromUri(resolved.url));player.prepare();player.play();}audioRoles();updateLabels();if(!small&&smallItem==null)chooseChannel(true);}else{Playback.queue=new ArrayList<>(Playback.channels);Playback.index=Math.max(0,ItemIdentity.indexOf(Playback.queue,resolved));start(resolved,false);}}}));});if(!channelQuery.isEmpty()&&playing!=null&&!playing.title.toLowerCase(Locale.ROOT).contains(channelQuery.toLowerCase(Locale.ROOT)))channelQuery="";search.setText(channelQuery);int selected=ItemIdentity.indexOf(visible,playing);revealListItem(list,Math.max(0,selected),(playing!=null&&ItemIdentity.key(playing).equals(channelSelectionKey))?channelSelectionOffset:dp(88),expected);
    }

    /**
     * The small view is the smaller of 220 dp and a quarter of the screen width, at 16:9: at 2400
     * px and density 3, 660 vs 600 gives 600×337. Corners 0..3 are bottom-right, bottom-left,
     * top-left, top-right.
     */
    private void placeSmall(){if(smallView==null)return;int width=getResources().getDisplayMetrics().widthPixels;int w=Math.min(dp(220),width/4);int h=w*9/16;FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(w,h,(smallCorner<2?Gravity.BOTTOM:Gravity.TOP)|(smallCorner==0||smallCorner==3?Gravity.RIGHT:Gravity.LEFT));p.setMargins(dp(18),dp(86),dp(18),dp(24));smallView.setLayoutParams(p);}

    /**
     * Only when a small item exists; the two views trade players instead of re-preparing media, so
     * neither stream restarts.
     */
    private void swap(){if(!dual||smallItem==null)return;swapped=!swapped;playerView.setPlayer(swapped?smallPlayer:player);smallView.setPlayer(swapped?player:smallPlayer);audioRoles();updateLabels();feedback("Büyük yayın: "+(swapped?smallItem:current).title);}

    /**
     * Only the player on the big view is audible.
     */
    private void audioRoles(){player.setVolume(swapped?0:1);if(smallPlayer!=null)smallPlayer.setVolume(swapped?1:0);}

    /**
     * Item indices match the order of the three options.
     */
    private void dualOptions(){new AlertDialog.Builder(this).setTitle("Küçük yayın").setItems(new String[]{"Kanalı değiştir","Ekranları değiştir","Pencere konumu"},(d,w)->{if(w==0)chooseChannel(!swapped);else if(w==1)swap();else{smallCorner=(smallCorner+1)%4;placeSmall();}}).show();}

    /**
     * Checks run in order, and the first that applies consumes the event. Released keys that fired
     * an action, and held-key seek handling, come before channel keys and the TV D-pad rules.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event){
        int key=event.getKeyCode();boolean down=event.getAction()==KeyEvent.ACTION_DOWN;
        if(player==null||isInPictureInPictureMode())return super.dispatchKeyEvent(event);
        // Swallows the repeats and release of a key that already acted, so they can't also move
        // focus or click a view.
        if(wakeKey==key){if(!down)wakeKey=0;return true;}
        // Back during a held-key seek cancels it without seeking, and its release is swallowed.
        if(remoteSeek.active()&&key==KeyEvent.KEYCODE_BACK){if(down){finishRemoteSeek(false);wakeKey=key;}return true;}
        // Releasing the seek key commits unless the system canceled the event.
        if(remoteSeek.active()&&key==remoteSeekKey){if(!down)finishRemoteSeek(!event.isCanceled());return true;}
        // Any other key pressed during a seek commits it and is then handled normally.
        if(remoteSeek.active()&&down)finishRemoteSeek(true);
        boolean channelUp=key==KeyEvent.KEYCODE_CHANNEL_UP||key==KeyEvent.KEYCODE_PAGE_UP,channelDown=key==KeyEvent.KEYCODE_CHANNEL_DOWN||key==KeyEvent.KEYCODE_PAGE_DOWN;
        // Channel or page keys change channel on live items, one step per press, with repeats
        // ignored; while locked they only show the unlock chip.
        if((channelUp||channelDown)&&live()&&!dual&&!menuOpen){if(down&&event.getRepeatCount()==0){if(locked)showUnlock();else{next(channelUp?1:-1);}}return true;}
        boolean leftRight=key==KeyEvent.KEYCODE_DPAD_LEFT||key==KeyEvent.KEYCODE_DPAD_RIGHT,upDown=key==KeyEvent.KEYCODE_DPAD_UP||key==KeyEvent.KEYCODE_DPAD_DOWN;
        // On TV live playback, left and right (with controls hidden or focus on root or seek) open
        // the channel list or toggle statistics instead of seeking.
        if(tv&&live()&&!dual&&!menuOpen&&!locked&&leftRight&&(!controls||getCurrentFocus()==root||getCurrentFocus()==seek)){
            if(down&&event.getRepeatCount()==0){wakeKey=key;if(key==KeyEvent.KEYCODE_DPAD_RIGHT)channelList();else toggleStatistics();}
            return true;
        }
        // With TV controls hidden, up and down change live channels and left and right start a
        // held-key seek; while locked or in dual mode the keys are consumed and do nothing.
        if(tv&&!menuOpen&&!controls&&(leftRight||upDown)){
            if(down&&event.getRepeatCount()==0&&!locked&&!dual){if(upDown&&live())next(key==KeyEvent.KEYCODE_DPAD_UP?1:-1);else if(leftRight)beginRemoteSeek(key);}
            return true;
        }
        // With controls showing, left and right on a non-live item still seek when focus is on the
        // seek bar or root, instead of moving the thumb.
        if(tv&&!menuOpen&&!locked&&!dual&&leftRight&&(!controls||getCurrentFocus()==seek||getCurrentFocus()==root)&&!live()){
            if(down&&event.getRepeatCount()==0)beginRemoteSeek(key);return true;
        }
        // The first OK press on hidden TV controls only brings them up; wakeKey keeps its release
        // from also clicking the focused button.
        if(tv&&!menuOpen&&!locked&&!controls&&down&&(key==KeyEvent.KEYCODE_ENTER||key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_NUMPAD_ENTER)){wakeKey=key;showControls();playFocus();return true;}
        // Any key press while TV controls show restarts the 6 s auto-hide.
        if(tv&&controls&&!menuOpen&&!locked&&down){handler.removeCallbacks(hide);handler.postDelayed(hide,6000);}
        return super.dispatchKeyEvent(event);
    }

    /**
     * Only reached for keys that dispatchKeyEvent passes on. Media keys work in every mode, and
     * Menu opens dual options or settings.
     */
    @Override public boolean onKeyDown(int code,KeyEvent e){if(locked&&(code==KeyEvent.KEYCODE_DPAD_CENTER||code==KeyEvent.KEYCODE_ENTER)){showUnlock();return true;}if(code==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE){togglePlay();return true;}if(code==KeyEvent.KEYCODE_MEDIA_NEXT){next(1);return true;}if(code==KeyEvent.KEYCODE_MEDIA_PREVIOUS){next(-1);return true;}if(code==KeyEvent.KEYCODE_MENU){if(dual)dualOptions();else settings();return true;}
        // On touch devices with a D-pad, OK brings back hidden controls, and left and right step
        // 10 s on non-live items.
        if(!tv&&!controls&&!locked&&(code==KeyEvent.KEYCODE_DPAD_CENTER||code==KeyEvent.KEYCODE_ENTER)){showControls();playFocus();return true;}
        if(!tv&&!controls&&!locked&&!live()&&(code==KeyEvent.KEYCODE_DPAD_LEFT||code==KeyEvent.KEYCODE_DPAD_RIGHT)){player.seekTo(Math.max(0,player.getCurrentPosition()+(code==KeyEvent.KEYCODE_DPAD_LEFT?-10000:10000)));showControls();return true;}return super.onKeyDown(code,e);}

    /**
     * Back walks from the channel list to categories, then closes the menu; otherwise it shows the
     * unlock chip, hides the controls, or leaves, in that order.
     */
    @Override public void onBackPressed(){if(menuOpen){if(channelListShowing)channelCategories(channelBrowserDual,channelBrowserSecondary);else closeMenu();return;}if(locked)showUnlock();else if(controls)hideControls();else finish();}

    /**
     * The whole view tree is rebuilt for the new configuration, so the unlock chip and menu are
     * dropped first. After that the lock, missing dual choices or the earlier controls state
     * decide what shows.
     */
    @Override public void onConfigurationChanged(Configuration c){finishRemoteSeek(false);super.onConfigurationChanged(c);if(!isInPictureInPictureMode())fullscreen();if(menuOpen)closeMenu();unlock=null;layout();if(isInPictureInPictureMode()){overlay.setVisibility(View.GONE);stats.setVisibility(View.GONE);}else if(locked){overlay.setVisibility(View.GONE);showUnlock();}else if(dual&&player.getMediaItemCount()==0)chooseChannel(false); else if(dual&&smallItem==null)chooseChannel(true); else if(tv&&!controls)hideControls();else showControls();}

    /**
     * Playback keeps running when pausing into PiP or while PiP is being entered; otherwise both
     * players pause after the position is saved.
     */
    @Override protected void onPause(){finishRemoteSeek(false);super.onPause();saveProgress();if(player!=null&&!isInPictureInPictureMode()&&!enteringPip){player.pause();if(smallPlayer!=null)smallPlayer.pause();}}

    @Override protected void onResume(){
        super.onResume();
        // Only resumes a player that is ready, so a player still preparing or in error isn't
        // forced to play.
        if(player!=null&&player.getPlaybackState()==Player.STATE_READY)player.play();
        if(smallPlayer!=null&&smallItem!=null)smallPlayer.play();
    }

    /**
     * Same checks as onPause, so a stop that never passed through onPause still saves and pauses.
     */
    @Override protected void onStop(){super.onStop();saveProgress();if(player!=null&&!isInPictureInPictureMode()&&!enteringPip){player.pause();if(smallPlayer!=null)smallPlayer.pause();}}

    /**
     * Clears pending runnables before releasing, so a late tick or seek step can't reach a
     * released player; views are detached first.
     */
    @Override protected void onDestroy(){handler.removeCallbacksAndMessages(null);if(playerView!=null)playerView.setPlayer(null);if(smallView!=null)smallView.setPlayer(null);if(player!=null)player.release();if(smallPlayer!=null)smallPlayer.release();super.onDestroy();}
}
