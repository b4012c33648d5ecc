/*
 * Runs one timed milking game. A MilkArea touch view reports pulls, which go through milk(id) to
 * the Farmer. The Farmer calls back into this activity's FarmerListener methods to animate teats,
 * play sounds, move the pattern highlight, fill the bucket and end the game. MyTimer keeps the
 * elapsed time and, once milk level 0 is reported, schedules a Task every 100 ms that posts to the
 * UI thread, refreshes the clock and calls farmer.onUpdate(). The pause button, the back key and
 * loss of window focus each pause the timer and the touch area together. Reaching milk level 7
 * stops the timer, stores the score and shows the result panel, either at once or after an
 * interstitial ad closes or fails.
 */
package com.rennenia.milkthemadcow.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennenia.applib.activity.ParentActivity;
import com.rennenia.applib.db.HighScoresHelper;
import com.rennenia.applib.logic.Settings;
import com.rennenia.milkthemadcow.R;
import com.rennenia.milkthemadcow.db.RepositoryOpenHelper;
import com.rennenia.milkthemadcow.logic.Farmer;
import com.rennenia.milkthemadcow.view.MilkArea;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import java.util.Timer;
import java.util.TimerTask;

public class MilkActivity extends ParentActivity implements Farmer.FarmerListener {
	
	/**
	 * Length in ms of each teat squeeze in set[0..3]; AnimationSet.setDuration applies it to both
	 * child animations of a set.
	 */
	private static final int MILK_ANIM_DURATION = 500;
	
	/**
	 * The four-slot view arrays are indexed by the teat id that MilkArea and Farmer pass around, 0
	 * to 3.
	 */
	private ImageView[] teat = new ImageView[4];
	private ImageView[] milk = new ImageView[4];
	
	/**
	 * glow marks the teat the current pattern wants next; red flashes when a teat is reported
	 * exhausted.
	 */
	private ImageView[] glow = new ImageView[4];
	private ImageView[] red = new ImageView[4];
	
	/**
	 * SoundPool ids: 0 to 3 are each teat's squirt, 6 plays when a pattern starts, 7 and 4 play on
	 * a passed pattern of type 3 and type 5, and 5 plays at game end.
	 */
	private int[] sound = new int[8];
	
	private TextView time_val;
	private ImageView bucket_front;
	private ImageView bucket_small;
	private ImageView bucket_big;
	private ImageView image_bonus;
	private Handler handler;
	private SoundPool soundPool;
	
	private MyTimer timer;
	private Farmer farmer;
	
	/**
	 * Holds the most recently built confirmation dialog, so that dialog's own buttons can cancel
	 * it.
	 */
	private AlertDialog areYouSure;
	
	private RelativeLayout admob, pause_layout, result_layout;
	private ImageButton pause_button;
	private TextView result_view;
	
	/**
	 * Formatted final time, set when milk level 7 ends the game and reused by the share button.
	 */
	private String result_time;
	private MilkArea milkTouchArea;
	
	/**
	 * True while that teat's milk stream animation runs; milk(id) drops pulls on that teat
	 * meanwhile.
	 */
	private boolean[] teat_down = new boolean[4];
	
	private HighScoresHelper hiScores;
	
	/**
	 * Teat whose glow is showing, or -1 when no pattern teat is highlighted.
	 */
	private int current_teat = -1;
	
	/**
	 * Slots 0 to 3 are the squeeze animations for each teat; slot 4 is the glow blink shared by
	 * whichever teat is highlighted.
	 */
	private AnimationSet[] set = new AnimationSet[5];
	private View loader;
	/**
	 * True while an interstitial is shown after the game; back presses are ignored then.
	 */
	private boolean interstitial_started;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_milk);
	    initView();
	    // The Farmer is built after initView, but touch events are dispatched on the UI thread
	    // only after onCreate returns, so milkTouchArea's listener never reaches a null farmer.
	    farmer = new Farmer(this);
	    timer = new MyTimer();
	    initMilkAnim();
	    initSounds();
	    
	    loader = findViewById(R.id.loader);
	    
	    // High-score table backed by the game's repository helper; the end of the game writes into
	    // it.
	    hiScores = HighScoresHelper.getInstance(RepositoryOpenHelper.getInstance(getApplicationContext()));
	}
	
	@Override
	protected void showLoader() {
		// findViewById gives null if the layout has no loader view, so both loader methods check
		// first.
		if (loader != null) {
			// Raised above the game views so it covers them while visible.
			loader.bringToFront();
			loader.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void hideLoader() {
		if (loader != null) {
			loader.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling the Timer stops further Task runs on its background thread, and releasing the
		// SoundPool frees the loaded sounds.
		timer.stop();
		soundPool.release();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// No toggling while the ad covers the screen or once the game has ended.
		if (interstitial_started || timer.isStopped()) {
			return;
		}
		// Pausing works before the timer has started too, so the next press resumes.
		if (!timer.isPaused()) {
			timer.pause();
			milkTouchArea.pause();
			pause_button.setBackgroundResource(R.drawable.button_play);
			pause_layout.setVisibility(View.VISIBLE);
		} else {
			timer.resume();
			milkTouchArea.resume();
			pause_button.setBackgroundResource(R.drawable.button_pause);
			pause_layout.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Losing focus, as with a dialog, the notification shade or leaving the app, pauses a game
		// that is neither paused nor over; that includes one whose clock has not yet started.
		if (!hasFocus) {
			if (!timer.isStopped() && !timer.isPaused()) {
				timer.pause();
				milkTouchArea.pause();
				pause_button.setBackgroundResource(R.drawable.button_play);
				pause_layout.setVisibility(View.VISIBLE);
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	private void initView() {
		Typeface typeface = Typeface.createFromAsset(getAssets(), "vogue_bold.ttf");
		
		TextView time_desc = (TextView) findViewById(R.id.time_desc);
		time_desc.setTypeface(typeface);
		
		time_val = (TextView) findViewById(R.id.time_val);
		time_val.setTypeface(typeface);
		
		// The full screen size in pixels goes to MilkArea's constructor.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		RelativeLayout milk_layout = (RelativeLayout) findViewById(R.id.milk_layout);
		// The touch area is 300 dp tall, e.g. 600 px at density 2.0, and is centred in the milk
		// layout.
		float h = 300 *  getResources().getDisplayMetrics().density;
		milkTouchArea = new MilkArea(getApplicationContext(), dm.widthPixels, dm.heightPixels, new MilkArea.PullListener() {
			
			@Override
			public void onPull(int id) {
				milk(id);
			}
		});
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int) h);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		milk_layout.addView(milkTouchArea, lp);
		
		milk[0] = (ImageView) findViewById(R.id.milk1);
		milk[1] = (ImageView) findViewById(R.id.milk2);
		milk[2] = (ImageView) findViewById(R.id.milk3);
		milk[3] = (ImageView) findViewById(R.id.milk4);
		
		RelativeLayout.LayoutParams milk3LP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Left margin of the third stream: 45 dp by default, 50 dp above density 2.0 and 40 dp at
		// 1.5 or below. At density 3.0 that gives 150 px, at 2.0 it gives 90 px and at 1.5 it
		// gives 60 px.
		int marginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  45, getResources().getDisplayMetrics());
		if (getResources().getDisplayMetrics().density > 2.0f) {
			marginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  50, getResources().getDisplayMetrics());
		}
		if (getResources().getDisplayMetrics().density <= 1.5f) {
			marginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  40, getResources().getDisplayMetrics());
		}
		milk3LP.setMargins(marginLeft, 0, 0, 0);
		milk3LP.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

		// These params replace the ones the layout gave milk3, so only this margin and vertical
		// centring apply.
		findViewById(R.id.milk3).setLayoutParams(milk3LP);

		teat[0] = (ImageView) findViewById(R.id.image_teat1);
		teat[1] = (ImageView) findViewById(R.id.image_teat2);
		teat[2] = (ImageView) findViewById(R.id.image_teat3);
		teat[3] = (ImageView) findViewById(R.id.image_teat4);
		
		glow[0] = (ImageView) findViewById(R.id.image_teat1_gold);
		glow[1] = (ImageView) findViewById(R.id.image_teat2_gold);
		glow[2] = (ImageView) findViewById(R.id.image_teat3_gold);
		glow[3] = (ImageView) findViewById(R.id.image_teat4_gold);
		
		red[0] = (ImageView) findViewById(R.id.image_teat1_red);
		red[1] = (ImageView) findViewById(R.id.image_teat2_red);
		red[2] = (ImageView) findViewById(R.id.image_teat3_red);
		red[3] = (ImageView) findViewById(R.id.image_teat4_red);
		
		pause_button = (ImageButton) findViewById(R.id.button_pause);
		// Toggles the timer and touch area together, swapping the icon and the pause panel;
		// ignored once the game has ended.
		pause_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (timer.isStopped()) {
					return;
				}
				if (!timer.isPaused()) {
					timer.pause();
					milkTouchArea.pause();
					pause_button.setBackgroundResource(R.drawable.button_play);
					pause_layout.setVisibility(View.VISIBLE);
				} else {
					timer.resume();
					milkTouchArea.resume();
					pause_button.setBackgroundResource(R.drawable.button_pause);
					pause_layout.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		bucket_front = (ImageView) findViewById(R.id.image_bucket_front);
		bucket_small = (ImageView) findViewById(R.id.image_bucket_small);
		bucket_big = (ImageView) findViewById(R.id.image_bucket_back);
		
		image_bonus = (ImageView) findViewById(R.id.image_bonus);
		
		admob = (RelativeLayout) findViewById(R.id.layout_advert);
		
		pause_layout = (RelativeLayout) findViewById(R.id.alert_paused);
		
		TextView alert_pause_text = (TextView) findViewById(R.id.alert_pause_text);
		alert_pause_text.setTypeface(typeface);
		
		// Asks first, then leaves for the main screen; finish() drops this game from the back
		// stack.
		findViewById(R.id.pause_home).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MilkActivity.this);
				builder.setMessage(R.string.pause_question);
				builder.setPositiveButton(R.string.pause_question_yes, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						areYouSure.cancel();
						pause_layout.setVisibility(View.INVISIBLE);	
						startActivity(new Intent(getApplicationContext(), MainActivity.class));
						finish();
					}
				});
				builder.setNegativeButton(R.string.pause_question_no, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						areYouSure.cancel();
					}
				});
				areYouSure = builder.create();
				areYouSure.show();
			}
		});
		// Resumes straight from the pause panel, with no confirmation.
		findViewById(R.id.pause_play).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pause_layout.setVisibility(View.INVISIBLE);	
				if (timer.isPaused()) {
					timer.resume();
				}
				milkTouchArea.resume();
				pause_button.setBackgroundResource(R.drawable.button_pause);
			}
		});
		// Asks first, then restarts by launching a fresh MilkActivity and finishing this one.
		findViewById(R.id.pause_reverse).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MilkActivity.this);
				builder.setMessage(R.string.pause_question);
				builder.setPositiveButton(R.string.pause_question_yes, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						areYouSure.cancel();
						pause_layout.setVisibility(View.INVISIBLE);	
						startActivity(new Intent(getApplicationContext(), MilkActivity.class));
						finish();
					}
				});
				builder.setNegativeButton(R.string.pause_question_no, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						areYouSure.cancel();
					}
				});
				areYouSure = builder.create();
				areYouSure.show();
			}
		});
		
		result_layout = (RelativeLayout) findViewById(R.id.alert_result);
		
		TextView result_title = (TextView) findViewById(R.id.result_title);
		result_title.setTypeface(typeface);
		TextView result_descr = (TextView) findViewById(R.id.result_descr);
		result_descr.setTypeface(typeface);
		result_view = (TextView) findViewById(R.id.result_res);
		result_view.setTypeface(typeface);
		
		// Each result button starts the next screen and then finishes this game.
		findViewById(R.id.result_scores_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), ScoresActivity.class));
				finish();
			}
		});
		
		findViewById(R.id.result_reverse).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), MilkActivity.class));
				finish();
			}
		});
		
		findViewById(R.id.result_home).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), MainActivity.class));
				finish();
			}
		});
		
		findViewById(R.id.result_share_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// result_time is set when the game ends, and the share button is only reachable from
				// the result layout shown after that.
				String t = getString(R.string.share_intro) + "\n" + result_time + "\n" + getString(R.string.share_outro)  + getGooglePlayLink() + "\n" + getString(R.string.applib_share_check_it_now);
				// HTML twin of the plain text above, with the time in bold; both go to
				// Settings.share.
				String ht = getString(R.string.share_intro) + "<br /><b>" + result_time + "</b><br />" + getString(R.string.share_outro)  + getGooglePlayLink() + "<br />" + getString(R.string.applib_share_check_it_now);
				Settings.share(MilkActivity.this, getString(R.string.applib_share_alert_title), t, getString(R.string.main_share_title), ht);
			}
		});
	}
	
	private void initMilkAnim() {
		// Each teat's squeeze stretches it vertically about its centre and pushes it down by a
		// fraction of its own height. Teat 0 uses 1.5 and 4 %, teat 1 uses 1.5 and 3.5 %, teat 2
		// uses 1.3 and 5.5 %, and teat 3 uses 1.4 and 6 %.
		set[0] = new AnimationSet(true);	
		ScaleAnimation scale = new ScaleAnimation(1f, 1f, 1f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		set[0].addAnimation(scale);
		TranslateAnimation trans = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.04f);
		set[0].addAnimation(trans);
		set[0].setDuration(MILK_ANIM_DURATION);
		// Schedules this teat's squirt sound 300 ms into the 500 ms squeeze; the sound setting is
		// read when the delayed runnable fires, not when the pull happens.
		set[0].setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
				// This needs handler and soundPool, which initSounds creates after this method
				// runs. They exist by the time any animation starts.
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (Settings.isSoundBGOn(getApplicationContext())) {
							soundPool.play(sound[0], 1, 1, 1, 0, 1);
						}						
					}
				}, 300);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		
		set[1] = new AnimationSet(true);		
		scale = new ScaleAnimation(1f, 1f, 1f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		set[1].addAnimation(scale);
		trans = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.035f);
		set[1].addAnimation(trans);
		set[1].setDuration(MILK_ANIM_DURATION);
		set[1].setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
				handler.postDelayed(new Runnable() {
					
					public void run() {
						if (Settings.isSoundBGOn(getApplicationContext())) {
							soundPool.play(sound[1], 1, 1, 1, 0, 1);	
						}						
					}
				}, 300);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});

		set[2] = new AnimationSet(true);		
		scale = new ScaleAnimation(1f, 1f, 1f, 1.3f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		set[2].addAnimation(scale);
		trans = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.055f);
		set[2].addAnimation(trans);
		set[2].setDuration(MILK_ANIM_DURATION);
		set[2].setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
				handler.postDelayed(new Runnable() {
					
					public void run() {	
					if (Settings.isSoundBGOn(getApplicationContext())) {					
						soundPool.play(sound[2], 1, 1, 1, 0, 1);
					}}
				}, 300);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});

		set[3] = new AnimationSet(true);		
		scale = new ScaleAnimation(1f, 1f, 1f, 1.4f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		set[3].addAnimation(scale);
		trans = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.06f);
		set[3].addAnimation(trans);
		set[3].setDuration(MILK_ANIM_DURATION);
		set[3].setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				handler.postDelayed(new Runnable() {
					
					public void run() {		
						if (Settings.isSoundBGOn(getApplicationContext())) {			
							soundPool.play(sound[3], 1, 1, 1, 0, 1);	
						}}
				}, 300);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		
		// Glow blink fades in over 300 ms, then reverses forever until the glow is cleared;
		// passing false lets set[4] keep its child's own interpolator.
		AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
		alpha.setDuration(300);
		alpha.setRepeatMode(Animation.REVERSE);
		alpha.setRepeatCount(Animation.INFINITE);
		set[4] = new AnimationSet(false);
		set[4].addAnimation(alpha);
		set[4].setDuration(300);

	}

	private void initSounds() {
		// The volume keys adjust the music stream that every sound here plays on, and at most
		// three of them sound at once.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		// Bound to the UI thread's looper; it is used only for the delayed squirt sounds.
		handler = new Handler();
		// load() returns an id at once while decoding goes on in the background; play() on an id
		// that has not finished loading gives no sound.
		sound[0] = soundPool.load(this, R.raw.milk_01, 1);
		sound[1] = soundPool.load(this, R.raw.milk_02, 1);
		sound[2] = soundPool.load(this, R.raw.milk_03, 1);
		sound[3] = soundPool.load(this, R.raw.milk_04, 1);
		sound[4] = soundPool.load(this, R.raw.chichot1, 1);
		sound[5] = soundPool.load(this, R.raw.chichot2, 1);
		
		sound[6] = soundPool.load(this, R.raw.attention_new, 1);
		sound[7] = soundPool.load(this, R.raw.muuu01, 1);
	}
	
	
	public void showBonus() {
		// Each call inflates a new animation and clears the old one first, so a second bonus
		// restarts the pop instead of queueing behind it.
		Animation scale = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.multiplier_anim);
		scale.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				image_bonus.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				image_bonus.setVisibility(View.INVISIBLE);
			}
		});
		
		// Made visible before starting so the first frame shows even before onAnimationStart runs.
		image_bonus.setVisibility(View.VISIBLE);
		image_bonus.clearAnimation();
		scale.reset();
		image_bonus.startAnimation(scale);
	}

	private void milk(int id) {
		// A pull is dropped while that teat's stream animation is still running, so at most one
		// squirt per teat per 300 ms reaches the Farmer.
		if (!teat_down[id]) {
			farmer.milk(id);			
		}
	}

	@Override
	public void onPatternFinished(int type, int teat_id, boolean pass) {
		if (pass) {
			if (Settings.isSoundBGOn(getApplicationContext())) {
				// Type 3 plays sound 7 and type 5 plays sound 4; other types pass silently but
				// still earn the bonus.
				if (type == 3) {
					soundPool.play(sound[7], 1, 1, 1, 0, 1);
				} else if (type == 5) {
					soundPool.play(sound[4], 1, 1, 1, 0, 1);
				}
			}
			// a passed pattern takes 4 seconds off the time
			timer.minusTimeMillis(4000);
			showBonus();
		}
		// Every pattern end clears the highlight; current_teat must hold a real teat here, since
		// -1 is out of the array's range.
		glow[current_teat].setVisibility(View.INVISIBLE);
		glow[current_teat].clearAnimation();
		current_teat = -1;
		
		
	}

	@Override
	public void onPatternStarted() {
		if (Settings.isSoundBGOn(getApplicationContext())) {
			soundPool.play(sound[6], 1, 1, 1, 0, 1);
		}
	}

	@Override
	public void onMilkLevelChange(int level) {
		// Levels run 0 to 7 as the bucket fills. Level 0 starts the clock, 1 changes nothing, 2 to
		// 6 swap bucket images, and 7 ends the game.
		switch (level) {
		case 0:
			// start() ignores later calls, so a repeated level 0 leaves the clock running.
			timer.start();
			bucket_small.setImageResource(R.drawable.image_bucket_0);
			bucket_small.invalidate();
			break;
		case 1:
			break;
		case 2:
			bucket_small.setImageResource(R.drawable.image_bucket_1);
			bucket_small.invalidate();
			bucket_big.invalidate();
			break;
		case 3:
			bucket_small.setImageResource(R.drawable.image_bucket_2);
			bucket_big.setImageResource(R.drawable.image_bucket_big_1_s);
			bucket_small.invalidate();
			bucket_big.invalidate();
			break;
		case 4:
			bucket_big.setImageResource(R.drawable.image_bucket_big_4_s);
			bucket_small.invalidate();
			bucket_big.invalidate();
			break;
		case 5:
			bucket_small.setImageResource(R.drawable.image_bucket_3);
			bucket_big.setImageResource(R.drawable.image_bucket_big_5_s);
			bucket_small.invalidate();
			bucket_big.invalidate();
			break;
		case 6:
			bucket_small.setImageResource(R.drawable.image_bucket_4);
			bucket_big.setImageResource(R.drawable.image_bucket_big_6_s);
			bucket_small.invalidate();
			bucket_big.invalidate();
			break;
		case 7:
			// The guard makes the end sequence run only once, even if level 7 is reported again.
			if (!timer.isStopped()) {
				timer.stop();
				bucket_small.setImageResource(R.drawable.image_bucket_5);
				bucket_big.setImageResource(R.drawable.image_bucket_big_7_s);
				bucket_small.invalidate();
				bucket_big.invalidate();
			
				// Cancels and resets every teat and glow animation, then clears them from the
				// views, so nothing keeps moving under the result panel.
				for (AnimationSet s : set) {
					s.cancel();
					s.reset();
				}
				for (int i = 0; i < teat.length; i++) {
					teat[i].clearAnimation();
					milk[i].clearAnimation();
					glow[i].clearAnimation();
					red[i].clearAnimation();
				}
				// Score in tenths of a second: 83,450 ms elapsed gives 834, saved beside the text
				// 01:23:4.
				final int t = timer.getCurrentTimeVal();
				result_time = timer.getCurrentTime();
				hiScores.addTopScore(t, result_time);
				if (Settings.isSoundBGOn(getApplicationContext())) {
	
					soundPool.play(sound[5], 1, 1, 1, 0, 1);
				}
				result_view.setText(result_time);
				
				// If interstitial() returns false, the result shows at once. If it returns true,
				// the loader shows and the back key is blocked until the ad closes, fails or sends
				// the user elsewhere. All three callbacks end in onAdFailedToLoad, which hides the
				// loader and shows the result.
				if (!interstitial(0, true, new AdListener() {
					@Override
					public void onAdClosed() {
						super.onAdClosed();
						onAdFailedToLoad(-1);
					}
					
					@Override
					public void onAdFailedToLoad(int errorCode) {
						super.onAdFailedToLoad(errorCode);
						hideLoader();
						interstitial_started = false;
						result_layout.setVisibility(View.VISIBLE);
						result_layout.bringToFront();
					}
					
					@Override
					public void onAdLeftApplication() {
						super.onAdLeftApplication();
						onAdFailedToLoad(-1);
					}
				})) {
					result_layout.setVisibility(View.VISIBLE);
					result_layout.bringToFront();
				} else {
					showLoader();
					interstitial_started = true;
				}
			}
			break;
		}
	}

	@Override
	public void onMilk(final int teat_id, final float power) {
		// A non-positive power or a finished game gives no animation.
		if (power <= 0 ||  timer.isStopped()) {
			return;
		}
		// Stream width starts at 2 × power for weak pulls and at full width otherwise, then
		// narrows to power. For example, power 0.3 goes from 0.6 to 0.3 and power 0.8 goes from
		// 1.0 to 0.8, while the height grows 30-fold over 300 ms.
		float x_scale = 1f;
		if (power < 0.5f) {
			x_scale = 2f * power;
		}
		// This constructor takes the pivot in pixels, so 0.5, 0.5 sits at the view's top-left
		// corner and the stream lengthens downwards.
		ScaleAnimation scale = new ScaleAnimation(x_scale, power, 1f, 30f, 0.5f, 0.5f);
		scale.setDuration(300);
		scale.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// Set on start and cleared on end, this flag spans exactly the 300 ms that
				// milk(id) blocks.
				teat_down[teat_id] = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				teat_down[teat_id] = false;
			}
		});
		milk[teat_id].startAnimation(scale);
		// The teat squeezes with its own preset AnimationSet, which also schedules its squirt
		// sound.
		teat[teat_id].startAnimation(set[teat_id]);
	}

	@Override
	public void onTeatExhausted(int id) {
		// Stops the teat's squeeze, then flashes the red overlay. It fades in over 400 ms after a
		// 300 ms delay, then fades out over 4000 ms starting at 700 ms, about 4.7 s in all.
		set[id].reset();
		teat[id].clearAnimation();
		
		AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
		alpha.setDuration(400);
		alpha.setStartOffset(300);
		// Passing false keeps each child's own duration and offset instead of one shared timing.
		AnimationSet s = new AnimationSet(false);
		AlphaAnimation alphaOut = new AlphaAnimation(1f, 0f);
		alphaOut.setDuration(4000);
		alphaOut.setStartOffset(700);
		s.addAnimation(alpha);
		s.addAnimation(alphaOut);
		
		red[id].startAnimation(s);
	}
	
	@Override
	public void nextTeatInPattern(int new_current_teat) {
		// -1 clears any highlight; otherwise the glow moves from the old teat to the new one and
		// restarts the shared blink.
		if (new_current_teat == -1) {
			if (current_teat != -1) {
				glow[current_teat].setVisibility(View.INVISIBLE);
				glow[current_teat].clearAnimation();
				current_teat = -1;
			}
		} else {
			if (current_teat != -1) {
				glow[current_teat].setVisibility(View.INVISIBLE);
				glow[current_teat].clearAnimation();
			}
			glow[new_current_teat].setVisibility(View.VISIBLE);
			glow[new_current_teat].startAnimation(set[4]);
			current_teat = new_current_teat;
		}
		
	}

	/**
	 * Runs on the Timer's background thread and hands its work to the UI thread, so MyTimer state
	 * and the views are only touched there.
	 */
	private class Task extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Ticks that land while paused or after stop do nothing, which also freezes
					// farmer.onUpdate().
					if (timer.isRunning()) {
						time_val.setText(timer.getCurrentTime());
						time_val.invalidate();
						farmer.onUpdate();
					}
				}
			});
		}
	}

	/**
	 * Elapsed time is now − start_time + time_value. pause() folds the running span into
	 * time_value and resume() restarts start_time, so paused spans are left out of the total.
	 */
	class MyTimer {
		private long time_value = 0;
		private long start_time = 0;
		/**
		 * A cancelled java.util.Timer cannot be scheduled again, so stop() is final for this
		 * instance.
		 */
		private Timer inside_timer = new Timer();
		private boolean started = false;
		private boolean paused = false;
		private boolean stopped = false;
		
		public MyTimer() {
		}

		/**
		 * Schedules the tick every 100 ms starting now and clears paused; later calls do nothing.
		 */
		private void start() {
			if (!started) {
				started  = true;
				paused = false;
				start_time = System.currentTimeMillis();
				inside_timer.scheduleAtFixedRate(new Task(), 0, 100);
			}
		}

		private void pause() {
			if (!paused) {
				// Before start there is no running span to add.
				if (isStarted()) {
					time_value += System.currentTimeMillis() - start_time;
				}
				paused = true;
			}
		}
		
		private void stop() {
			stopped = true;
			inside_timer.cancel();
			inside_timer.purge();
		}

		private void resume() {
			if (paused) {
				start_time = System.currentTimeMillis();
					paused = false;
			}
		}
		
		/**
		 * Moving start_time later shortens the elapsed time; 4000 turns 30.0 s into 26.0 s.
		 */
		private void minusTimeMillis(int ms) {
			start_time += ms;
		}
		
		public String getCurrentTime() {
			long calc_time = System.currentTimeMillis() - start_time + time_value;
			
			// Tenths digit: the (int) cast binds to calc_time first, then / 100 % 10 applies.
			// 83,450 ms gives 4, and 83 s becomes 1 min 23 s, so the text reads 01:23:4.
			int tm = (int) calc_time / 100 % 10;
			int s = (int) (calc_time / 1000);
			int min = s/60;
			s = s % 60;
			
			return (min > 9 ? "" : "0") + min + ":" + ((s > 9) ? "" : "0") + s + ":" + (tm);
		}
		
		public int getCurrentTimeVal() {
			long calc_time = System.currentTimeMillis() - start_time + time_value;
			return (int) (calc_time / 100);
		}

		public boolean isPaused() {
			return paused;
		}

		public boolean isStarted() {
			return started;
		}
		
		public boolean isStopped() {
			return stopped;
		}
		
		/**
		 * Also true before start, which is why focus loss can pause a game whose clock has not
		 * started.
		 */
		public boolean isRunning() {
			return !isStopped() && !isPaused();
		}
	}
	
	@Override
	protected void onPostSetContentView() {
		View layout = findViewById(R.id.layout_advert);
		if (layout != null && !Settings.isAdBlocked(this)) {
			// The banner slot height is fixed from getBannerHeight() before the parent's set-up
			// runs; this is skipped when ads are blocked.
			layout.getLayoutParams().height = getBannerHeight();
		}
		super.onPostSetContentView();
	}
	
	@Override
	protected AdRequest createAdMobBannerRequest() {
		return super.createAdMobBannerRequest();
	}
	
	@Override
	protected AdRequest createAdMobInterstitialRequest() {
		return super.createAdMobInterstitialRequest();
	}
	
	// banner height in pixels, picked from the screen height in dips
	private int getBannerHeight() {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // For example, 1920 px at density 3.0 is 640 dp, which gets a 50 dp banner of 150 px;
        // above 720 dp the banner is 90 dp, and below 400 dp it is 32 dp.
        int screenHeightInDips = Math.round(displayMetrics.heightPixels / displayMetrics.density);
        int heightInDips = 50;
        if (screenHeightInDips > 720) {
        	heightInDips = 90;
        } else if (screenHeightInDips < 400) {
        	heightInDips = 32;
        }
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightInDips, displayMetrics));
	}
	
	@Override
	protected boolean hideBannerOffline() {
		return true;
	}
	
}
