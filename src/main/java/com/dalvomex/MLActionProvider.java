/*
 * Sets up the help-center action-bar menu through chained calls that each return this. provideMenu
 * must run first, because it inflates the base menu and stores the Menu that every other provide
 * method looks items up in. Each provide method makes one menu item visible and wires any behavior
 * it needs. provideSearchView must run before setQuerySubmitAction, which attaches its listener to
 * the SearchView stored there. provideContact captures the badge views that setMessageCount later
 * shows or hides.
 */
package com.dalvomex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalvomex.utils.ResourcesUtils;

/**
 * This class helps you to manage actionbar actions
 */
public class MLActionProvider {

    private Context context;
    /**
     * Set only by provideContact; while it is null, setMessageCount does nothing.
     */
    private TextView messageCountView;
    private View messageCountContainer;
    private Menu menu;
    private MenuInflater inflater;
    /**
     * Set by provideSearchView and dereferenced by setQuerySubmitAction, so that call order is
     * required.
     */
    private SearchView searchView;

    public MLActionProvider(Context context) {
        this.context = context;
    }

    /**
     * Inflates the base menu into the given Menu and keeps the Menu and inflater for the later
     * provide calls.
     */
    public MLActionProvider provideMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(ResourcesUtils.menu("ml_hc_menu_base"), menu);
        this.inflater = inflater;
        this.menu = menu;
        return this;
    }

    public MLActionProvider provideContact() {
        final MenuItem menuItem = menu.findItem(ResourcesUtils.id("ml_action_contact"));
        menuItem.setVisible(true);
        final View v = MenuItemCompat.getActionView(menuItem);
        messageCountContainer = ResourcesUtils.find(v, "ml_action_tvMessageCountContainer");
        // The badge starts hidden; setMessageCount shows it once a nonzero count arrives.
        messageCountContainer.setVisibility(View.GONE);

        messageCountView = (TextView) ResourcesUtils.find(v, "ml_action_tvMessageCount");
        final ImageButton ibContactUs = (ImageButton) ResourcesUtils.find(v, "ml_action_ibContactUs");
        // The click is wired on the button inside the item's action view and forwards to
        // actionContact.
        ibContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionContact();
            }
        });
        return this;
    }

    public MLActionProvider provideSend() {
        MenuItem menuItem = menu.findItem(ResourcesUtils.id("ml_action_send"));
        menuItem.setVisible(true);
        return this;
    }

    public MLActionProvider provideGallery() {
        MenuItem menuItem = menu.findItem(ResourcesUtils.id("ml_hc_action_album"));
        menuItem.setVisible(true);
        return this;
    }

    public MLActionProvider setQuerySubmitAction(final MLFaqListFragment.QuerySubmitCallback callback) {
        final MenuItem menuItem = menu.findItem(ResourcesUtils.id("ml_action_search"));
        // Submitting runs the callback with the query and then collapses the search item;
        // returning true marks the submit as handled. Text changes return false and are left to
        // the SearchView.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                callback.onQuerySubmit(s);
                MenuItemCompat.collapseActionView(menuItem);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });
        return this;
    }

    public MLActionProvider provideSearchView() {
        final MenuItem menuItem = menu.findItem(ResourcesUtils.id("ml_action_search"));
        menuItem.setVisible(true);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        // When the search field loses focus, the search item collapses.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    MenuItemCompat.collapseActionView(menuItem);
                }
            }
        });
        searchView.setSubmitButtonEnabled(false);
        int[] attrs = new int[]{
                ResourcesUtils.attr("ml_hc_searchHintTextColor")
        };
        // Reads the hint color from the theme attribute, falling back to white when it resolves to
        // nothing, and recycles the TypedArray right after.
        TypedArray ta = context.obtainStyledAttributes(attrs);
        int searchColor = ta.getColor(0, Color.WHITE);
        ta.recycle();
        // The hint is colored by wrapping the hint string in a font tag parsed by Html.fromHtml.
        searchView.setQueryHint(Html.fromHtml("<font color='" + searchColor + "'>" + ResourcesUtils.str("ml_hc_search_hint") + "</font>"));
        this.searchView = searchView;
        return this;
    }

    public void actionContact() {
        MLHelpCenter.openConversation(context);
    }

    public boolean isMessageCountViewExist() {
        return messageCountView != null;
    }

    /**
     * Does nothing before provideContact. A count of 0 hides the badge; any other count, for
     * example 3, sets the text "3" and shows it.
     */
    public void setMessageCount(int count) {
        if (!isMessageCountViewExist()) {
            return;
        }
        if (count == 0) {
            messageCountContainer.setVisibility(View.GONE);
            return;
        }
        messageCountView.setText(count + "");
        messageCountContainer.setVisibility(View.VISIBLE);
    }
}
