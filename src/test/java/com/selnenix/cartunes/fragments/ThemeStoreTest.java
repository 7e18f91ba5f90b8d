/*
 * The theme store is opened through MarketActivity, and the tests read each theme card's status
 * line and click its apply button. They then check ThemeManager's SKU and theme resource and the
 * saved theme preference. IabHelper's static sPaidSkus set decides which SKUs count as owned. A
 * test adds to it before opening the store, and tearDown empties it so it does not carry over to
 * the next test. The main looper is idled after setup and after every click, so billing replies
 * and screen updates have run before the asserts.
 */
package com.selnenix.cartunes.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.MarketActivity;
import com.selnenix.cartunes.billing.IabHelper;
import com.selnenix.cartunes.themes.ThemeManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

/** The theme store through MarketActivity, the real BillingManager and the unpaid billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ThemeStoreTest {

    /**
     * The test application is a CarTunesApp, whose getPref reads back the saved theme.
     */
    CarTunesApp mApp = (CarTunesApp) RuntimeEnvironment.getApplication();
    ActivityController<MarketActivity> mController;

    /** The stand-in's owned SKUs: only this test code fills them. */
    private static Set<String> paidSkus() {
        // Reads the private static field by reflection and returns the set itself, so add and
        // clear change it.
        return ReflectionHelpers.getStaticField(IabHelper.class, "sPaidSkus");
    }

    @After
    public void tearDown() {
        paidSkus().clear();
    }

    private void openStore() {
        // setup() takes the activity through create, start and resume, and idling then lets the
        // store's queries answer.
        mController = Robolectric.buildActivity(MarketActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View card(int position) {
        RecyclerView list = (RecyclerView) mController.get().findViewById(R.id.recyclerview);
        // Lay out every card, whatever the screen size.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50000, View.MeasureSpec.EXACTLY));
        // findViewHolderForAdapterPosition only finds cards that layout has bound, which is why
        // the tall measure comes first.
        list.layout(0, 0, 1000, 50000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String status(int position) {
        // A card's second text line holds its status: free, a price, loading, purchased or active.
        return ((TextView) card(position).findViewById(R.id.textLine2)).getText().toString();
    }

    private void apply(int position) {
        // Idling after the click lets the purchase or apply flow, and any screen rebuild, finish.
        card(position).findViewById(R.id.applyButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsThemesWithStatusAndAppliesTheFreeDefault() {
        openStore();
        // On the first run no theme is chosen yet, so the default is free but not active.
        assertEquals(mApp.getString(R.string.market_free), status(0));
        // The store reported test_theme_1; test_theme_3 was not queried.
        assertEquals("$0.99", status(1));
        assertEquals(mApp.getString(R.string.loading), status(3));

        apply(0);
        // Applying the default sets both ThemeManager's SKU and the saved preference.
        assertEquals(ThemeManager.DEFAULT_THEME_SKU, ThemeManager.getInstance().getThemeSku());
        assertEquals(ThemeManager.DEFAULT_THEME_SKU, CarTunesApp.getPref(mApp, ThemeManager.THEME_PREF_KEY, null));
    }

    @Test
    public void unpaidThemeShowsThePurchaseFailure() {
        openStore();
        apply(1);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Purchase failed", shadowOf(dialog).getTitle().toString());
        // The failed purchase leaves the dark default theme in place.
        assertEquals(R.style.Theme_CarTunes_Dark_Default, ThemeManager.getInstance().getThemeResId());
    }

    @Test
    public void paidThemeIsPurchasedAndApplied() {
        // Added before the store opens, so the store's query already finds this SKU owned.
        paidSkus().add(ThemeManager.CUSTOM_THEME_2);
        openStore();
        assertEquals(mApp.getString(R.string.market_purchased), status(2));

        apply(2);
        assertEquals(R.style.Theme_CarTunes_Light_GreenPod, ThemeManager.getInstance().getThemeResId());
        // The screen comes back in the new theme.
        assertEquals(mApp.getString(R.string.market_active), status(2));
    }
}
