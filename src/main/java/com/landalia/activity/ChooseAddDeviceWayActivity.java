/*
 * Opens a three-item add-device menu as soon as the screen is created and turns the plus button
 * 135 degrees to show it is open. Picking a menu item starts one of three screens and finishes
 * this one. Tapping the plus button or its container asks the menu to close and turns the button
 * back. When the menu reports it has closed, the activity finishes with no exit animation. The
 * plus button stays unclickable until the opening turn ends.
 */
package com.landalia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.soldedex.R;
import com.lele.menulibrary.AddMenuView;
import com.p2p.core.analytics.EventReporter;

/**
 * 选择添加设备方式
 *
 */

public class ChooseAddDeviceWayActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Fixed page identifier 111 reported to BaseActivity.
     */
    @Override
    public int getPageId() {
        return 111;
    }

    /**
     * Built in initViews and used again by onClick to close the menu.
     */
    private AddMenuView addMenuView;
    private ImageView plusImage;
    private Context mContext;
    private LinearLayout ll_add;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_add_device_way);
        // Set before initViews because the menu view and the item listener both use this context.
        mContext = this;
        initViews();
    }

    private void initViews() {
        ll_add = (LinearLayout) findViewById(R.id.ll_add);
        ll_add.setOnClickListener(this);

        plusImage = (ImageView) findViewById(R.id.button_add);
        plusImage.setOnClickListener(this);

        // Parallel arrays: position i gives the icon and label of menu item i, and the same i
        // reaches onItemClick, so any reordering must be matched in the branches there.
        int[] imageIds = new int[]{R.drawable.bg_intelligent_online_add, R.drawable.bg_manually_add, R.drawable
                .bg_sweep_one_sweep_add};
        String[] strings = new String[]{getResources().getString(R.string.moni_shuju1), getResources().getString(R
                .string.add_online_device), getResources().getString(R.string.add_share_device)};
        addMenuView = new AddMenuView(mContext, imageIds, strings);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.RIGHT;
        // LayoutParams margins are in pixels, so this gap is 32 px whatever the screen density.
        lp.rightMargin = 32;
        addMenuView.setLayoutParams(lp);
        addMenuView.setOnItemClickListener(menuListener);
        ll_add.addView(addMenuView);
        // Kept unclickable until rotateAddButtonOpen's listener re-enables it, so a tap cannot
        // start the closing turn while the opening turn runs.
        plusImage.setClickable(false);
        rotateAddButtonOpen();
    }

    /**
     * Each handled branch starts its target and then finishes this chooser, so Back from the
     * target does not return here; an index outside 0 to 2 does nothing.
     */
    AddMenuView.OnItemClickListener menuListener = new AddMenuView.OnItemClickListener() {
        @Override
        public void onItemClick(int index) {
            // Item 0 goes straight to NetworkModeActivity with no analytics event, unlike items 1
            // and 2.
            if (index == 0) {
                Intent intent = new Intent(mContext,NetworkModeActivity.class);
                mContext.startActivity(intent);
                finish();
            } else if (index == 1) {//网络添加
                EventReporter.reportEvent(mContext, "add_networked_device", "Add online device");
                Intent intent = new Intent(mContext, AddContactActivity.class);
                mContext.startActivity(intent);
                finish();
            } else if (index == 2) {//添加分享设备
                EventReporter.reportEvent(mContext, "add_share_device", "Add share device");
                Intent intent = new Intent(mContext, AddShareDeviceActivity.class);
                startActivity(intent);
                finish();

            }
        }

        // overridePendingTransition(0, 0) removes the exit transition, so the screen closes with
        // no window animation.
        @Override
        public void onMenuClosed() {

            finish();
            overridePendingTransition(0, 0);
        }
    };

    @Override
    public void onClick(View view) {
        // This handler does not finish the activity itself; that happens only in onMenuClosed.
        if ((view.getId() == R.id.button_add || view.getId() == R.id.ll_add)) {
            addMenuView.closeMenu();
            rotateAddButtonClose();
        }
    }

    /**
     * Turns the button from 0 to 135 degrees about its centre (0.5 of its own width and height)
     * over 400 ms; fillAfter keeps it at 135 once the animation stops.
     */
    private void rotateAddButtonOpen() {
        final Animation roateAnimation = new RotateAnimation(0f, 135f, Animation.RELATIVE_TO_SELF, 0.5f, Animation
                .RELATIVE_TO_SELF, 0.5f);
        roateAnimation.setDuration(400);
        roateAnimation.setFillAfter(true);
        plusImage.startAnimation(roateAnimation);
        roateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                plusImage.setClickable(true);
            }


            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Mirror of the opening turn, 135 back to 0 over 400 ms; it has no listener, so the button
     * stays clickable afterwards.
     */
    private void rotateAddButtonClose() {
        final Animation roateAnimation = new RotateAnimation(135f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation
                .RELATIVE_TO_SELF, 0.5f);
        roateAnimation.setDuration(400);
        roateAnimation.setFillAfter(true);
        plusImage.startAnimation(roateAnimation);
    }

}
