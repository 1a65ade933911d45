/*
 * Runs a matching game: a splash screen shows instructions while the match list loads in the
 * background, and the play_again button starts a round by loading one match into ten fragment
 * buttons and nine definition views. Definition i is answered by fragments i and i+1, so fragments
 * between two definitions are shared. Tapping a fragment checks it against the selected
 * definition, updates mFragmentsFound, rewrites the affected definitions through FitText and
 * flashes a yes or no marker. Once both halves of the selected definition are found, selectNext
 * moves on, and when nothing is left unsolved the round ends with a score. updateLocations stacks
 * the definitions vertically, keeping the selection full size and shrinking the rest to fit.
 */
package com.elravik.wordhasit;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import com.elravik.lib.AdLib;
import com.elravik.lib.AnalyticsLib;
import com.elravik.lib.LogX;
import com.elravik.lib.PrivacyPolicyLib;
import com.elravik.lib.RateLib;
import com.elravik.lib.lifecycle.BaseLifecycleActivity;
import com.elravik.util.FitText;
import com.elravik.wordhasit.data.Match;
import com.elravik.wordhasit.data.Matches;
import com.elravik.wordhasit.data.NoRepeats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;

public class GameActivity extends BaseLifecycleActivity {

    private static final String TAG = "GameActivity";

    private AdLib mAdLib;
    private RateLib mRateLib;
    private PrivacyPolicyLib mPrivacyPolicyLib;

    /**
     * Stays null until the background load in loadMatchesThenHideSplashAsync sets it; randomMatch
     * and updateProgress dereference it, which is why play_again stays disabled until that load
     * finishes.
     */
    private NoRepeats mNoRepeats = null;
    /**
     * Entry i becomes true once fragment i has been placed; definition i reads entries i and i+1,
     * so ten flags serve nine definitions.
     */
    private final boolean[] mFragmentsFound = new boolean[10];
    private View mYes, mNo;

    /**
     * Definition views in screen order; index i shows definition i of the current match.
     */
    private final List<View> mDefinitions = new ArrayList<>();
    /**
     * Index i holds fragment i of the match, but the list is shuffled, so fragments land on random
     * buttons.
     */
    private final List<View> mFragments = new ArrayList<>();
    /**
     * The definition that fragment taps are checked against; null once every definition is solved.
     */
    private View mSelection = null;
    private Match mMatch;
    /**
     * Wrong fragment taps in the current round; reset by play_again and reported by
     * updatePerformance.
     */
    private int mNumIncorrect = 0;
    /**
     * Last animated y and scale per definition index, with key -1 for the background window, so an
     * unchanged target does not restart its animation.
     */
    private final Map<Integer, Float> mCacheY = new TreeMap<>();
    private final Map<Integer, Float> mCacheScale = new TreeMap<>();

    /**
     * Each library is tied to the activity's lifecycle manager.
     */
    private void createLibraries() {
        mAdLib = new AdLib.Builder(this)
                .setBannerAdUnitId(R.string.admob_ad_unit_id)
                .setBannerAdContainer(R.id.ad_container)
                .setTestDevices(R.array.admob_test_devices)
                .build(getLifecycleManager());

        mRateLib = new RateLib.Builder(this).build(getLifecycleManager());
        mPrivacyPolicyLib = new PrivacyPolicyLib.Builder(this).build(getLifecycleManager());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        createLibraries();

        View privacyPolicy = findViewById(R.id.privacy_policy);
        if (privacyPolicy != null) {
            privacyPolicy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPrivacyPolicyLib.show();
                }
            });
        }

        // Setup yes/no cheer indicator
        mYes = findViewById(R.id.yes);
        mNo = findViewById(R.id.no);
        // Both markers stay hidden until applyYesNo shows one.
        mYes.setVisibility(View.INVISIBLE);
        mNo.setVisibility(View.INVISIBLE);

        // Splash screen
        TextView splashView = (TextView)findViewById(R.id.splash_instructions);
        String text = getString(R.string.splash_instructions);
        int margin = getResources().getDimensionPixelSize(R.dimen.definition_padding_h);
        // The instructions can wrap to as many as 100 lines, inset by the definition padding on
        // each side.
        FitText.setWrappedText(text, splashView, margin, 1, 100);
        // Starts a new round: clears the mistake count, loads a match, and swaps the splash for
        // the game views.
        findViewById(R.id.play_again).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                mNumIncorrect = 0;
                randomMatch();
                findViewById(R.id.splash).setVisibility(View.GONE);
                findViewById(R.id.definitions).setVisibility(View.VISIBLE);
                findViewById(R.id.word_fragments).setVisibility(View.VISIBLE);
                findViewById(R.id.play_again_container).setVisibility(View.INVISIBLE);
                AnalyticsLib.trackCount("match");
            }
        });
        // Initial state: the splash is shown and play_again is disabled until the matches have
        // loaded.
        findViewById(R.id.splash).setVisibility(View.VISIBLE);
        findViewById(R.id.definitions).setVisibility(View.INVISIBLE);
        findViewById(R.id.word_fragments).setVisibility(View.INVISIBLE);
        findViewById(R.id.play_again_container).setVisibility(View.VISIBLE);
        findViewById(R.id.play_again).setEnabled(false);
        loadMatchesThenHideSplashAsync();

        // Definitions
        mDefinitions.add(findViewById(R.id.def1));
        mDefinitions.add(findViewById(R.id.def2));
        mDefinitions.add(findViewById(R.id.def3));
        mDefinitions.add(findViewById(R.id.def4));
        mDefinitions.add(findViewById(R.id.def5));
        mDefinitions.add(findViewById(R.id.def6));
        mDefinitions.add(findViewById(R.id.def7));
        mDefinitions.add(findViewById(R.id.def8));
        mDefinitions.add(findViewById(R.id.def9));
        View.OnClickListener definitionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a definition makes it the target for the next fragment tap.
                select(v, true);
            }
        };
        for (int i = 0; i < mDefinitions.size(); i++) {
            final View definition = mDefinitions.get(i);
            // With the pivot at the top-left corner, setX places the scaled left edge, so
            // updateLocations centres a view by using x = maxW * (1 - scale) / 2.
            definition.setPivotX(0);
            definition.setPivotY(0);
            definition.setOnClickListener(definitionClickListener);
            // Calls updateLocations only when the definition gets a new non-zero height, for
            // example after FitText re-wraps its text onto more lines.
            definition.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                int mLastHeight = 0;

                @Override public void onGlobalLayout() {
                    int height = definition.getHeight();
                    if (height == 0 || height == mLastHeight) {
                        return;
                    }
                    mLastHeight = height;
                    updateLocations(true);
                }
            });
        }
        View bg = findViewById(R.id.def_bg);
        // The top pivot makes scaleY stretch the background downward from its y, so it can cover
        // exactly the selected definition.
        bg.setPivotX(0);
        bg.setPivotY(0);

        // Word fragments
        mFragments.add(findViewById(R.id.frag1));
        mFragments.add(findViewById(R.id.frag2));
        mFragments.add(findViewById(R.id.frag3));
        mFragments.add(findViewById(R.id.frag4));
        mFragments.add(findViewById(R.id.frag5));
        mFragments.add(findViewById(R.id.frag6));
        mFragments.add(findViewById(R.id.frag7));
        mFragments.add(findViewById(R.id.frag8));
        mFragments.add(findViewById(R.id.frag9));
        mFragments.add(findViewById(R.id.frag10));
        Collections.shuffle(mFragments);
        View.OnClickListener fragmentClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // a is the selected definition; its answer is fragment a followed by fragment b =
                // a + 1. For definition 2 that is fragments 2 and 3.
                String fragment = ((TextView)view).getText().toString();
                int a = mDefinitions.indexOf(mSelection);
                int b = a + 1;
                // indexOf returns -1 when nothing is selected, which is the case after a round
                // ends.
                if (a == -1) {
                    LogX.w(TAG, "onClick: not a definition, ignoring");
                    return;
                }
                String aFragment = mMatch.getFragment(a);
                String bFragment = mMatch.getFragment(b);
                boolean success;
                // Compared by text, so a fragment counts for whichever still-missing half it
                // matches first.
                if (aFragment.equals(fragment) && !mFragmentsFound[a]) {
                    mFragmentsFound[a] = true;
                    success = true;
                    // Fragment a is also the second half of definition a - 1, so that definition
                    // is rewritten too.
                    update(a);
                    if (a > 0) {
                        update(a - 1);
                    }
                } else if (bFragment.equals(fragment) && !mFragmentsFound[b]) {
                    mFragmentsFound[b] = true;
                    success = true;
                    update(a);
                    // Fragment b is also the first half of definition b, which exists only while a
                    // is below the last word index.
                    if (a < mMatch.getNumWords() - 1) {
                        update(b);
                    }
                } else {
                    success = false;
                }
                applyYesNo(mSelection, success);
                if (success) {
                    // A placed fragment is disabled so it cannot be tapped again.
                    view.setEnabled(false);
                    // The selected definition is solved only when both of its halves are found.
                    if (mFragmentsFound[a] && mFragmentsFound[b]) {
                        selectNext(a);
                    }
                } else {
                    mNumIncorrect++;
                }
            }
        };
        for (int i = 0; i < mFragments.size(); i++) {
            View fragment = mFragments.get(i);
            fragment.setOnClickListener(fragmentClickListener);
        }

        // Initialization
        scaleTextToScreen();
        layoutSplashTitle();
    }

    /**
     * Sizes scale with screen height in pixels: a 2000 px tall screen gives 50 px body text, 60 px
     * large text, 170 px titles and a 400 px large title.
     */
    private void scaleTextToScreen() {

        float ref = getResources().getDisplayMetrics().heightPixels;
        float textSize = 0.025f * ref;
        float textLargeSize = 0.030f * ref;
        float textTitleSize = 0.085f * ref;
        float textTitleLargeSize = 0.2f * ref;

        int[] textIds = new int[] {
                R.id.splash_wiktionary_credit,
                R.id.def1,
                R.id.def2,
                R.id.def3,
                R.id.def4,
                R.id.def5,
                R.id.def6,
                R.id.def7,
                R.id.def8,
                R.id.def9,
                R.id.performance,
                R.id.progress,
        };
        int[] textLargeIds = new int[] {
                R.id.splash_instructions,
                R.id.frag1,
                R.id.frag2,
                R.id.frag3,
                R.id.frag4,
                R.id.frag5,
                R.id.frag6,
                R.id.frag7,
                R.id.frag8,
                R.id.frag9,
                R.id.frag10,
                R.id.play_again,
        };
        int[] titleIds = new int[] { R.id.splash_title_1, R.id.splash_title_2 };
        int[] titleLargeIds = new int[] { R.id.splash_title_3 };

        for (int id : textIds) {
            ((TextView)findViewById(id)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        for (int id : textLargeIds) {
            ((TextView)findViewById(id)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textLargeSize);
        }
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Boogaloo-Regular.ttf");
        for (int id : titleIds) {
            ((TextView)findViewById(id)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textTitleSize);
            ((TextView)findViewById(id)).setLineSpacing(0, 0.8f);
            ((TextView)findViewById(id)).setTypeface(font);
        }
        for (int id : titleLargeIds) {
            ((TextView)findViewById(id)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textTitleLargeSize);
            ((TextView)findViewById(id)).setLineSpacing(0, 0.95f);
            ((TextView)findViewById(id)).setTypeface(font);
        }
    }

    /**
     * Stacks titles 1 and 2 with their right edges aligned and puts title 3 to their right,
     * centring the group. With a container 1000 wide and titles 300, 200 and 250 wide, x = 225:
     * title 1 sits at 225, title 2 at 325 (both end at 525) and title 3 at 535, after a gap of 1%
     * of the width.
     */
    private void layoutSplashTitle() {

        final View container = findViewById(R.id.splash_title_container);
        final TextView splash1 = (TextView)findViewById(R.id.splash_title_1);
        final TextView splash2 = (TextView)findViewById(R.id.splash_title_2);
        final TextView splash3 = (TextView)findViewById(R.id.splash_title_3);

        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                LogX.d(TAG, "layoutSplashTitle");
                float containerW = container.getWidth();
                float containerH = container.getHeight();
                float splash1W = splash1.getWidth();
                float splash2W = splash2.getWidth();
                float splash3W = splash3.getWidth();
                float splash12W = Math.max(splash1W, splash2W);
                float splash123W = splash12W + splash3W;
                float x = (containerW - splash123W) / 2;
                if (splash1W > splash2W) {
                    splash1.setX(x);
                    splash2.setX(x + splash1W - splash2W);
                } else {
                    splash1.setX(x + splash2W - splash1W);
                    splash2.setX(x);
                }
                splash3.setX(x + splash12W + 0.01f * containerW);
                float splash1H = splash1.getHeight();
                float splash2H = splash2.getHeight();
                float splash3H = splash3.getHeight();
                float splash12H = splash1H + splash2H;
                // Titles 1 and 2 are centred vertically as a pair, and title 3 is centred on its
                // own.
                float y1 = (containerH - splash12H) / 2;
                splash1.setY(y1);
                splash2.setY(y1 + splash1H);
                splash3.setY((containerH - splash3H) / 2);
            }
        };

        // Re-layout the title when any of its text views changes layout.
        splash1.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        splash2.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        splash3.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    private void loadMatchesThenHideSplashAsync() {
        // Loads the match list off the main thread and builds mNoRepeats from its size;
        // onPostExecute then runs on the main thread to show progress and enable play_again.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... unused) {
                long t1 = SystemClock.uptimeMillis();
                Matches matches = ((WordHasItApplication)getApplication()).getMatches();
                long t2 = SystemClock.uptimeMillis();
                LogX.d(TAG, "loaded words in " + (t2 - t1) + " msecs");
                mNoRepeats = new NoRepeats(GameActivity.this, matches.getNumMatches());
                return null;
            }
            @Override
            protected void onPostExecute(Void unused) {
                super.onPostExecute(unused);
                updateProgress();
                findViewById(R.id.play_again).setEnabled(true);
            }
        };
        task.execute();
    }

    private void randomMatch() {
        Matches matches = ((WordHasItApplication)getApplication()).getMatches();
        // Takes the index NoRepeats currently offers, then calls increment before loading that
        // match's data.
        int i = mNoRepeats.peekShuffled();
        mNoRepeats.increment();
        String data = matches.getMatchData(i);
        setMatch(data);
    }

    private void setMatch(String matchData) {
        try {
            mMatch = new Match(matchData);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // Reshuffles each round so fragment i lands on a different button.
        Collections.shuffle(mFragments);
        for (int i = 0; i < mMatch.getNumFragments(); i++) {
            mFragmentsFound[i] = false;
        }
        // Every button gets new text and is enabled again; forceLayout marks it to be measured
        // again for that text.
        for (int i = 0; i < mFragments.size(); i++) {
            String fragment = mMatch.getFragment(i);
            TextView tv = (TextView)mFragments.get(i);
            tv.setText(fragment);
            tv.setEnabled(true);
            tv.forceLayout();
        }
        for (int i = 0; i < mDefinitions.size(); i++) {
            update(i);
        }
        // The first definition starts selected, without animation.
        select(mDefinitions.get(0), false);
    }

    /**
     * Builds a bold "a-b:" label, with "____" for each half not yet found and a hyphen only when
     * exactly one half is shown. Finding "sun" but not "flower" gives "<b>sun-____:</b> ...", and
     * both found give "<b>sunflower:</b> ...". The text may wrap to at most 10 lines.
     */
    private void update(int i) {
        LogX.d(TAG, "update: " + i);
        String a = mFragmentsFound[i] ? mMatch.getFragment(i) : "____";
        String b = mFragmentsFound[i + 1] ? mMatch.getFragment(i + 1) : "____";
        String definition = "<b>" + a + (mFragmentsFound[i] ^ mFragmentsFound[i + 1] ? "-" : "") + b + ":</b> " + mMatch.getDefinition(i);
        TextView view = (TextView)mDefinitions.get(i);
        int margin = getResources().getDimensionPixelSize(R.dimen.definition_padding_h);
        FitText.setWrappedText(definition, view, margin, 1, 10);
    }

    private void select(View definition, boolean animate) {
        if (mSelection != null) {
            mSelection.setSelected(false);
        }
        mSelection = definition;
        if (mSelection != null) {
            mSelection.setSelected(true);
        }
        // Re-runs the layout so the new selection is the one shown at full size.
        updateLocations(animate);
    }

    /**
     * Looks for the next definition with a missing half, starting after i and wrapping around
     * without revisiting i. With nine words and i = 7, it checks 8, 0, 1, ... 6. If none is left,
     * the round ends: the selection is cleared, the score and progress are shown, and the
     * fragments give way to play_again.
     */
    private void selectNext(int i) {

        LogX.d(TAG, "selectNext: " + i);

        // Unselect current
        if (mSelection != null) {
            mSelection.setSelected(false);
        }

        // Search for unsolved word
        boolean found = false;
        for (int j = 1; j < mMatch.getNumWords(); j++) {
            int k = (i + j) % mMatch.getNumWords();
            if (!mFragmentsFound[k] || !mFragmentsFound[k + 1]) {
                select(mDefinitions.get(k), true);
                found = true;
                break;
            }
        }
        if (!found) {
            LogX.d(TAG, "selectNext: found all!");
            select(null, true);
            updatePerformance();
            updateProgress();
            findViewById(R.id.word_fragments).setVisibility(View.INVISIBLE);
            findViewById(R.id.play_again_container).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The selected definition keeps scale 1, and the others share scale = (maxH - sel) / (total -
     * sel). With maxH 900 and nine definitions 150 tall, scale = 750 / 1200 = 0.625, so eight
     * definitions at 93.75 plus the selection exactly fill 900. A scale of 1 or more is clamped,
     * and the stack is centred vertically.
     */
    private void updateLocations(boolean animate) {
        // This function arranges all definitions linearly.
        // The arrangement consists of a section for each definition,
        // scaled to fill the definitions area.
        float maxH = findViewById(R.id.definitions).getHeight();
        float maxW = findViewById(R.id.definitions).getWidth();

        // Compute calculation context
        float[] heights = new float[mDefinitions.size()];
        float totalUnscaledHeight = 0;
        for (int i = 0; i < heights.length; i++) {
            heights[i] = mDefinitions.get(i).getHeight();
            totalUnscaledHeight += heights[i];
        }
        float unscaledSelectionHeight = 0;
        if (mSelection != null) {
            unscaledSelectionHeight = mSelection.getHeight();
        }

        // Skips the layout before the definitions have a height, and when the selection is the
        // only one with height, where the scale formula would divide by zero.
        if (totalUnscaledHeight == 0 ||
                unscaledSelectionHeight == totalUnscaledHeight) {
            return;
        }

        float scaledSelectionHeight;
        float scale = (maxH - unscaledSelectionHeight) / (totalUnscaledHeight - unscaledSelectionHeight);
        float y;
        if (scale >= 1) {
            scale = 1;
            y = (maxH - totalUnscaledHeight) / 2;
        } else {
            y = 0;
        }

        float bgY = -1;
        OvershootInterpolator interpolator = new OvershootInterpolator();
        scaledSelectionHeight = 0;

        for (int i = 0; i < mDefinitions.size(); i++) {

            View definition = mDefinitions.get(i);
            float section_scale = scale;

            if (definition == mSelection) {
                section_scale = 1;
            }

            float x = (maxW * (1 - section_scale)) / 2;
            float nextY = y + definition.getHeight() * section_scale;

            if (definition == mSelection) {
                bgY = y;
                scaledSelectionHeight = definition.getHeight() * section_scale;
            }

            // Without animation the position is always applied. With animation it is skipped when
            // the cached target is unchanged, and only animated targets are cached.
            if (!mCacheY.containsKey(i) || !mCacheScale.containsKey(i) ||
                    !animate || mCacheY.get(i) != y || mCacheScale.get(i) != section_scale) {

                if (animate) {
                    mCacheY.put(i, y);
                    mCacheScale.put(i, section_scale);
                }

                ViewPropertyAnimator animator = definition.animate();
                // Cancels any running animation so an old target cannot override the new one.
                animator.cancel();
                if (animate) {
                    animator
                            .x(x)
                            .y(y)
                            .scaleX(section_scale)
                            .scaleY(section_scale)
                            .setDuration(250)
                            .setInterpolator(interpolator);
                } else {
                    definition.setX(x);
                    definition.setY(y);
                    definition.setScaleX(section_scale);
                    definition.setScaleY(section_scale);
                }
            }

            y = nextY;
        }

        // Update definitions background transparent window
        View bg = findViewById(R.id.def_bg);
        // With no selection, bgY is still -1 and scaledSelectionHeight is 0, so the window
        // collapses to zero height at the middle of where it was.
        if (!(bgY >= 0)) {
            bgY = bg.getY() + bg.getHeight() * bg.getScaleY() / 2;
        }
        // Scales the background so its height equals the selected definition's height.
        float bgScaleY = scaledSelectionHeight / bg.getHeight();

        // Key -1 caches the background's target; an unchanged target returns early.
        if (mCacheY.containsKey(-1) && mCacheScale.containsKey(-1) &&
                mCacheY.get(-1) == bgY && mCacheScale.get(-1) == bgScaleY) {
            return;
        }
        mCacheY.put(-1, bgY);
        mCacheScale.put(-1, bgScaleY);

        ViewPropertyAnimator animator = bg.animate();
        animator.cancel();
        if (animate) {
            animator.y(bgY).scaleY(bgScaleY).setDuration(250).setInterpolator(interpolator);
        } else {
            bg.setY(bgY);
            bg.setScaleY(bgScaleY);
        }
    }

    /**
     * Shows one marker, hides the other, and fades the shown one from opaque to clear over 250 ms.
     * Its x works out to the padding, and its y centres it on the definition.
     */
    private void applyYesNo(View definition, boolean yes) {
        View onscreen = yes ? mYes : mNo;
        View offscreen = yes ? mNo : mYes;
        offscreen.animate().cancel();
        offscreen.setVisibility(View.INVISIBLE);
        onscreen.setVisibility(View.VISIBLE);
        ViewPropertyAnimator animator = onscreen.animate();
        animator.cancel();
        int padding = getResources().getDimensionPixelSize(R.dimen.definition_padding_v);
        float x = padding + onscreen.getWidth() / 2.f - onscreen.getWidth() * 1.f / 2;
        float y = definition.getY() + definition.getHeight() / 2.f - onscreen.getHeight() * 1.f / 2;
        onscreen.setX(x);
        onscreen.setY(y);
        onscreen.setAlpha(1);
        animator
                .alpha(0)
                .setDuration(250)
                .setInterpolator(new AccelerateInterpolator());
    }

    private void updatePerformance() {
        String performance;
        // Exactly one mistake uses its own string; every other count, zero included, uses the
        // formatted string.
        if (mNumIncorrect == 1) {
            performance = getString(R.string.performance_1);
        } else {
            performance = String.format(getString(R.string.performance), mNumIncorrect);
        }
        ((TextView)findViewById(R.id.performance)).setText(performance);
    }

    private void updateProgress() {
        // Shows the count that NoRepeats reports from peekUnshuffled.
        int numSolved = mNoRepeats.peekUnshuffled();
        String progress = String.format(getString(R.string.progress), numSolved);
        ((TextView)findViewById(R.id.progress)).setText(progress);
    }
}
