/*
 * Builds a notice panel from an inflated layout with a title, subtitle, icon and a retry button,
 * and starts it fully transparent. Callers fill in the texts and icons, attach a button listener,
 * then call present to fade it in over 500 ms and hide to fade it out. The hideButtonIcon flag
 * ties hideButtonIcon, showButtonIcon and setOnButtonClickListener together: the retry icon is
 * made visible only when a listener is attached while the flag is clear.
 */
package com.albelix.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Handler;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albelix.myfitapplib.R;

public class FlashMessage extends RelativeLayout {

    private TextView     title;
    private TextView     subTitle;
    private ImageView    icon;
    private LinearLayout reTry;
    private TextView     reTryText;
    private ImageView    reTryIcon;
    private OnClickRefreshListener onClickRefreshListener;
    /**
     * Read only by setOnButtonClickListener; showButtonIcon clears it but does not show the icon,
     * which reappears on the next listener call.
     */
    private boolean hideButtonIcon = false;

    public void setTitleText(String title) {
        this.title.setText(title);
        this.title.setVisibility(View.VISIBLE);
    }

       /**
        * GONE rather than INVISIBLE, so the empty subtitle takes no layout space.
        */
       public void removeSubTitle(){
       this.subTitle.setText(null);
       this.subTitle.setVisibility(View.GONE);
    }


    public void setSubTitleText(String subTitle) {
        this.subTitle.setText(subTitle);
        this.subTitle.setVisibility(View.VISIBLE);
    }

    public void setSubTitleText(Spanned subTitle) {
        this.subTitle.setText(subTitle);
        this.subTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Changes the image only; whether the retry icon shows is decided by hideButtonIcon and
     * setOnButtonClickListener.
     */
    public void setButtonIcon(int resid) {
        reTryIcon.setImageResource(resid);
    }

    public void setIcon(int resid) {
        icon.setImageResource(resid);
        icon.setVisibility(View.VISIBLE);
    }
    public void hideButtonIcon(){
        hideButtonIcon = true;
        reTryIcon.setVisibility(GONE);
    }

    public void hideIcon(){
        icon.setVisibility(GONE);
    }

    public void showButtonIcon(){
       hideButtonIcon = false;
    }

    public void setReTryButtonText(String text){
        reTryText.setText(text);
        showRetryButton();
    }
    public void setButtonText(String text){
        reTryText.setText(text);
        reTry.setVisibility(VISIBLE);
    }
    /**
     * INVISIBLE keeps the button's space in the layout, so the rest of the panel does not move
     * when it returns.
     */
    public void hideButton(){
        reTryText.setText("");
        reTry.setVisibility(INVISIBLE);
    }
    public  void  showRetryButton(){
        reTry.setVisibility(VISIBLE);
    }

    public interface OnClickRefreshListener{
        void onClicked(FlashMessage message);
    }

    public FlashMessage(Context context) {
        super(context);
        init();
    }

    public FlashMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlashMessage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    private void init() {

        // Transparent from the start, so nothing shows until present fades it in.
        setAlpha(0.0f);
        inflate(getContext(), R.layout.gs_flash_message_view, this);

        // Title and icon are looked up with ids from the support library's R class, so the layout
        // must use those ids.
        this.title      = (TextView)     findViewById(android.support.v4.R.id.title);
        this.subTitle   = (TextView)     findViewById(R.id.sub_title);
        this.icon       = (ImageView)    findViewById(android.support.v4.R.id.icon);
        this.reTry      = (LinearLayout)    findViewById(R.id.re_try);
        this.reTryIcon  = (ImageView)  findViewById(R.id.re_try_icon);
        this.reTryText  = (TextView)  findViewById(R.id.re_try_text);
        reTryIcon.setImageResource(R.drawable.ic_refresh_white_18dp);


    }
    /**
     * Each call replaces both the stored listener and the button's click handler. The callback
     * runs 500 ms after the click through a Handler created on the clicking thread. It reads the
     * listener field only when it runs, so a listener set during the delay is the one called.
     */
    public void setOnButtonClickListener(OnClickRefreshListener listener){
        this.onClickRefreshListener = listener;
        if (!hideButtonIcon)
            reTryIcon.setVisibility(VISIBLE);
        reTry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onClickRefreshListener.onClicked(FlashMessage.this);
                    }
                },500);

            }
        });
    }


    /**
     * cancel comes before setVisibility(VISIBLE) because cancelling a running fade-out still fires
     * its end callback, which sets the view INVISIBLE. setListener(null) drops that callback so
     * the fade-in does not inherit it.
     */
    public void present() {
        clearAnimation();
        animate().cancel();
        setAlpha(0.0f);
        setVisibility(View.VISIBLE);
        animate().alpha(1.0f).setDuration(500).setListener(null);
    }

    public void hide(boolean animated) {
        // Views that are already invisible or gone are left alone, so a second call does nothing.
        if (getVisibility() != View.VISIBLE) return;
        if (animated) {
            animate().alpha(0.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    setVisibility(View.INVISIBLE);
                }
            });
        } else {
            try {
                setAlpha(0.0f);
                setVisibility(View.INVISIBLE);
            }
            catch (NullPointerException npe){
            }
        }
    }
}
