package com.sollavo.v2.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;

/**
 * Shows whether the listener likes the played show or song.
 */
public class LikeView extends AppCompatTextView {

    public enum LikeViewState {
        NONE, LIKED, DISLIKED
    }

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSong(SongModel song, LikeViewState state) {
        showState(state);
    }

    public void setShow(ShowModel show, LikeViewState state) {
        showState(state);
    }

    private void showState(LikeViewState state) {
        // Filled heart for LIKED, cross for DISLIKED, outline heart for NONE and for null.
        setText(state == LikeViewState.LIKED ? "\u2665" : state == LikeViewState.DISLIKED ? "\u2717" : "\u2661");
    }
}
