/*
 * Gives every podcast screen the same start-up order and Up navigation, while each subclass
 * answers the abstract questions that steer it. onCreate sets the theme, runs the superclass, then
 * has the subclass set its layout so the toolbar exists before it becomes the action bar.
 * onPostCreate passes the colours on and queues the ad hook. The Up arrow follows the subclass's
 * isParentReachable, but a home press goes through ParentNavigationHelper.findParent, so the two
 * must agree for the arrow to lead anywhere.
 */
package cloud.torviria.elgamiditahfid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the podcast screens: it applies the theme, lets the screen set its layout, makes the
 * layout's toolbar the action bar with an Up arrow when a parent screen can be reached, tells the
 * screen the toolbar colours, and asks for the ads once the screen is shown.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds the parent of a screen: among its parent class names, the one whose name begins the
     * name of a detail screen, as Podcast26209 does for Podcast26209_Episode.
     */
    public static class ParentNavigationHelper {

        /**
         * getName gives the fully qualified name, so the array's entries must be fully qualified
         * too. The first match in array order wins. A screen that is not a detail screen gets
         * null, and so does one that matches only its own name.
         */
        static String findParent(AndromoActivity activity) {
            String className = activity.getClass().getName();
            if (activity.isDetailActivity()) {
                for (String parent : activity.getParentClassNamesArray()) {
                    // Every string starts with itself, so without the equals test a screen listed
                    // among its own parents would be returned as its own parent.
                    if (!parent.equals(className) && className.startsWith(parent)) {
                        return parent;
                    }
                }
            }
            return null;
        }

        /**
         * The "material" navigation style shows an Up arrow wherever a parent can be reached.
         */
        public boolean isParentReachable(AndromoActivity activity, String style) {
            // equals is called on the literal, so a null style gives false instead of throwing.
            return "material".equals(style) && findParent(activity) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be in place before super.onCreate so the window and the views inflated
        // later use it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        // This calls the subclass's abstract setContentView, so R.id.toolbar exists before the
        // lookup below; a screen with the toolbar enabled must have that id in its layout.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar(findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The screen's own onCreate has set up its views by now, so it can take the colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            TypedValue primary = new TypedValue();
            // A result of 0 is taken to mean there is no toolbar theme, and the text colour is
            // then -1.
            int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            // With resolveRefs true, references are followed, so primary.data holds the colour
            // itself.
            onToolbarSwatchReady(getTheme().resolveAttribute(R.attr.colorPrimary, primary, true) ? primary.data : -1,
                                 toolbarTheme != 0 ? ThemeUtils.resolveColor(ThemeUtils.resolveThemeStyle(this, toolbarTheme)) : -1);
        }
        // Posting to the decor view runs onDelayedAdLoad later on the main thread, not inside
        // onPostCreate.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Completes a screen's options menu once the screen has inflated its own items.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean result) {
        // super runs first and always, so its items are added even when result is false; the menu
        // is shown only when both are true.
        return super.onCreateOptionsMenu(menu) && result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String parent = ParentNavigationHelper.findParent(this);
        if (item.getItemId() == android.R.id.home && parent != null) {
            // FLAG_ACTIVITY_CLEAR_TOP reuses a parent already on the back stack and closes the
            // screens above it; finish closes this screen.
            startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called once the screen is shown, when ads may be loaded.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the theme's primary colour and the toolbar theme's text colour, each -1 when
     * the theme has none.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * The class names of the screens that may be this screen's parent.
     */
    public abstract String[] getParentClassNamesArray();
}
