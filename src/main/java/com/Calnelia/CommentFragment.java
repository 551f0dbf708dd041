package com.Calnelia;

import android.support.v4.app.Fragment;

/**
 * The comment page as a fragment, given the item in the "ItemID" argument by
 * ItemActivity.initCommentFragment.
 */
public class CommentFragment extends Fragment {
}
