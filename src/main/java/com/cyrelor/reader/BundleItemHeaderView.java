/*
 * Renders a bundle's header: name, sub-name, cover image, an inserted description view and a
 * BundleButton that mirrors an observed ItemState. bind fills the views and, on its first call
 * only, inflates the description, registers as the state's observer and wires the button. Tapping
 * the button loads the item for a signed-in user, or otherwise offers a sign-in dialog that opens
 * AccountActivity. Detaching from the window runs unbind, which removes the children and the
 * observer.
 */
package com.cyrelor.reader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrelor.base.ItemState;
import com.cyrelor.base.account.UserSession;
import com.cyrelor.base.core.util.BestSizeFinder;
import com.cyrelor.base.net.models.ItemBundle;
import com.cyrelor.base.views.BundleButton;
import com.cyrelor.reader.layout.ImageLayoutManager;
import com.cyrelor.reader.views.ItemDescriptionView;
import com.squareup.picasso.Picasso;
import com.tsunamituna.reader.R;

import java.util.Observable;
import java.util.Observer;

public class BundleItemHeaderView extends LinearLayout implements Observer {
    private BundleButton button;
    private ItemDescriptionView description;
    private ItemState observable;

    public BundleItemHeaderView(Context context) {
        super(context);
    }

    public BundleItemHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BundleItemHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unbind();
    }

    /**
     * The name, sub-name, cover and button views must already be children of this layout, because
     * they are found by id. Text and cover are refreshed on every call.
     */
    public void bind(final ItemBundle bundle, final ItemState itemState) {
        TextView name = (TextView) findViewById(R.id.bundle_name);
        TextView subName = (TextView) findViewById(R.id.bundle_subName);
        ImageView cover = (ImageView) findViewById(R.id.bundle_cover);

        button = (BundleButton) findViewById(R.id.bundle_button);

        name.setText(bundle.name);
        subName.setText(bundle.subName);

        LayoutInflater inflater = LayoutInflater.from(getContext());

        // The description, the observer registration and the click listener are set up only while
        // description is null. A later bind with a different ItemState therefore keeps observing
        // the first one.
        if (description == null) {
            description = (ItemDescriptionView) inflater.inflate(R.layout.view_work_description, this, false);
            description.bind(bundle);
            description.setExpanded(false);

            observable = itemState;
            observable.addObserver(this);
            button.setBundle(observable);

            // setup the views properly for the current state.
            update(observable, null);

            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Context context = getContext();
                    if (UserSession.getInstance(context).isLoggedIn()) {
                        // The button is disabled before load() starts, so further taps do nothing
                        // until something re-enables it.
                        button.setEnabled(false);
                        itemState.load();
                    } else {
                        final Context themeContext = new ContextThemeWrapper(context, R.style.Theme_Cyrelor_Dialog);
                        new AlertDialog.Builder(themeContext)
                                .setTitle(R.string.sign_in_required_label)
                                .setMessage(R.string.bundle_sign_in_dialog_message)
                                .setPositiveButton(
                                        R.string.sign_in_label,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // "extra_signin" selects the sign-in fragment in
                                                // AccountActivity's initial switch.
                                                Intent i = new Intent(context, AccountActivity.class)
                                                        .putExtra("extra_account_intent", "extra_signin");
                                                context.startActivity(i);
                                            }
                                        })
                                .create()
                                .show();
                    }
                }
            });

            // Inserting at the button's current index places the description just above the
            // button.
            addView(description, indexOfChild(button));
        }

        ImageLayoutManager.Layout layout = ImageLayoutManager.getInstance().getLayout(getResources());
        // The cover is chosen for a 16:9 aspect ratio at the layout's full width.
        String url = BestSizeFinder.findBestSize(bundle.cover, 16d/9, layout.fullWidth);
        Picasso.with(getContext()).load(url).into(cover);
        cover.setContentDescription(bundle.fullName);
    }

    public void unbind() {
        // This also removes the name, cover, button and description children that bind looks up.
        removeAllViews();
        // Removes only this view's observer of the ItemState. Unbound, there is none.
        if (observable != null) observable.deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Notifications from any Observable other than an ItemState are ignored.
        if (observable instanceof ItemState) {
            ItemState state = (ItemState) observable;
            button.bind(state);
        }
    }
}
