/*
 * Drawer screen for the user's own books. Its intent carries drawer id 12, so DrawerActivity
 * treats the my books entry as the current screen and does not restart it when tapped. onCreate
 * runs initContent, sets the title and adds MyBooksFragment, with the intent extras as arguments,
 * unless one was restored. The options menu goes through the drawer helper, and back first closes
 * the fragment's sort panel.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.tsunamituna.reader.R;

public class MyBooksActivity extends DrawerActivity {

    private MyBooksFragment myBooksFragment;

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, MyBooksActivity.class);
        // 12 matches the my books menu id and target in setupNavigation.
        intent.putExtra("extra_selected_drawer_item", 12);
        return intent;
    }

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        super.initContent(savedInstanceState, R.layout.activity_my_books);
        setToolbarTitle(getString(R.string.my_books_title));
        FragmentManager fm = getFragmentManager();
        // After recreation the fragment manager has restored the fragment, so the null check below
        // prevents adding a second one.
        this.myBooksFragment = (MyBooksFragment)fm.findFragmentById(R.id.my_books);
        Bundle bundle = getIntent().getExtras();
        if (myBooksFragment == null) {
            myBooksFragment = new MyBooksFragment();
            myBooksFragment.setArguments(bundle);
            fm.beginTransaction().add(R.id.my_books, myBooksFragment).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the intent extra, which is 12 for intents from createIntent, to highlight the my
        // books entry each time the screen resumes.
        selectMenuItem(getIntent().getIntExtra("extra_selected_drawer_item", 0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean created = createOptionsMenu(menu, R.menu.my_books);
        if (myBooksFragment!=null){
            // Lets the fragment adjust the menu just inflated; skipped if no fragment is set yet.
            myBooksFragment.updateMenu();
        }
        return created;
    }

    @Override
    public void onBackPressed() {
        // While the fragment hides an open sort panel, back is consumed here and the activity stays.
        if (myBooksFragment.hideSortOptionsIfShown()) {
            return;
        }
        super.onBackPressed();
    }

}
