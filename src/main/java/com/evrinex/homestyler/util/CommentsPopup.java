/*
 * Shows a full-screen popup that lists a design's comments, pages more in as the user scrolls, and
 * posts new comments or replies. The hosting FullScreenActivity fetches each page and passes the
 * JSON to onCommentsLoaded, which fills the shared comments list behind CommentsAdapter. Sending
 * works in two ways. If the user is not logged in, the typed text is kept for restoreText and a
 * login flow starts. Otherwise the text goes to the server and a local copy is put at the top of
 * the list at once. Reply mode, the input box and the design fields are static, so the nested
 * adapter and its click handlers can reach them.
 */
package com.evrinex.homestyler.util;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinex.homestyler.FullScreenActivity;
import com.evrinex.homestyler.R;
import com.evrinex.homestyler.myhome.ProfilePageActivity;
import com.evrinex.homestyler.struct.CommentListResult;
import com.evrinex.homestyler.util.parsedObjects.Item;

import java.util.ArrayList;
import java.util.List;

public class CommentsPopup extends PopupWindow {

    /**
     * This one list object is handed to CommentsAdapter once and is then changed in place (clear,
     * addAll, add at 0), so the adapter's row count follows it without being given a new list.
     */
    private ArrayList<CommentListResult.CommentsBean> comments = new ArrayList<>();
    private FullScreenActivity activity;
    /**
     * These are static and are assigned by each constructor call, so the most recently built
     * popup's values are the ones every adapter sees.
     */
    private static String designId,  designTitle, listType, designFormat, designCategory, designSubtype, designStyle, designSource, viewMode;
    private static ArrayList<Item> designItems;
    private static int selectedItemIndex;
    private final Handler handler = new Handler();
    private static boolean replyMode =false;
    private static EditText commentInput;
    /**
     * The page number starts at 1. When it is 1, the next onCommentsLoaded replaces the list
     * instead of appending to it.
     */
    private int pageNumber = 1;
    /**
     * This is the server's total comment count from getCnt(). Paging stops once the adapter holds
     * this many rows.
     */
    private int totalCount = 0;
    private ListView commentsList;
    private RelativeLayout commentsLayout;
    private static LinearLayout replyContainer;
    /**
     * This is the index of the last row currently on screen, kept up to date by onScroll and read
     * when scrolling stops.
     */
    private int LastVisibleIndex = 0;
    private static CommentListResult.CommentsBean replyTarget;
    private CommentsAdapter adapter;
    /**
     * This holds the typed text while the user is sent to log in, so restoreText can put it back
     * afterwards.
     */
    private String pendingText, pendingReplyId;
    private LinearLayout pendingContainer;
    /**
     * This holds only the most recently started image task. Dismissing the popup cancels it if it
     * is still running.
     */
    private static ImageLoader imageLoadTask = null;
    /**
     * This is read by CommentsAdapter.getView to decide whether to show translated bodies. It is
     * kept in step with the switch and AppState.autoTranslate.
     */
    private static boolean autoTranslate = false;
    private Switch translateSwitch;

    public CommentsPopup(final FullScreenActivity activity, String designId, String designTitle, String listType, String designFormat, String designCategory, String designSubtype, String designStyle, String designSource, String viewMode, ArrayList<Item> designItems, int selected) {
        super(activity);
        this.activity = activity;
        CommentsPopup.designId = designId;
        this.designTitle = designTitle;
        this.listType = listType;
        this.designFormat = designFormat;
        this.designCategory = designCategory;
        this.designSubtype = designSubtype;
        this.designStyle = designStyle;
        this.designSource = designSource;
        this.viewMode = viewMode;
        this.designItems = designItems;
        this.selectedItemIndex = selected;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.comments_bar, null);
        translateSwitch = (Switch) layout.findViewById(R.id.btSwitch);
        // The saved state is applied before the listener is attached, so this does not fire
        // onCheckedChanged while adapter is still null.
        translateSwitch.setChecked(AppState.autoTranslate);
        autoTranslate = translateSwitch.isChecked();
        translateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                autoTranslate = isChecked;
                AppState.autoTranslate = isChecked;
                // The rows are redrawn so getView reads the new autoTranslate flag again.
                adapter.notifyDataSetChanged();
                if (autoTranslate) {
                    Toast.makeText(activity, R.string.atuo_translate_open, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, R.string.atuo_translate_close, Toast.LENGTH_SHORT).show();
                }

            }
        });
        commentsLayout = (RelativeLayout) layout.findViewById(R.id.commentsBarRelativeLayout);
        TextView commentsBar = (TextView) layout.findViewById(R.id.commentsBarTitle);

        View tagView = layout.findViewById(R.id.tagView);
        View banner = layout.findViewById(R.id.banner);
        tagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommentsPopup.hideKeyboard(activity, commentInput);
                dismiss();
            }
        });
        banner.setAnimation(AnimationUtils.loadAnimation(activity,R.anim.comment_left));

        // The tag view's background fades in while the banner slides in.
        flashBackground(tagView);
        commentInput = (EditText) layout.findViewById(R.id.edt_comment);
        commentInput.setHint(activity.getResources().getString(R.string.comment_hit));
        // Turning off horizontal scrolling lets long comments wrap over several lines.
        commentInput.setHorizontallyScrolling(false);
        commentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action sends. Blank or whitespace-only text shows a toast and
                // returns false, which leaves the text and keyboard as they are.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (TextUtils.isEmpty(commentInput.getText().toString().trim())) {
                        AppUtils.showToastResource(R.string.error_no_text_in_comment, activity, false);
                    } else {
                        // replyMode is set by tapping a row. In that case the text is posted as a
                        // reply to replyTarget.
                        if (replyMode) postReply(replyTarget);
                        else
                            submitComment();
                        commentInput.setHint(activity.getResources().getString(R.string.comment_hit));
                        // The box is cleared only after postReply or submitComment have read its
                        // text. If a login was needed, the text survives in pendingText.
                        commentInput.setText("");
                        CommentsPopup.hideKeyboard(activity, commentInput);
                        return true;
                    }
                }
                return false;
            }
        });
        // The list is built in code, and its adapter and scroll listener are attached before it is
        // placed under the input box.
        commentsList = new ListView(commentsLayout.getContext());
        setupList();
        commentsList.setId(commentsBar.getId() + 1);
        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        listParams.addRule(RelativeLayout.BELOW, commentInput.getId());
        commentsList.setLayoutParams(listParams);
        commentsLayout.addView(commentsList);

        commentsList.setVerticalScrollBarEnabled(false);
        commentsList.setFastScrollEnabled(false);
        // A zero cache colour hint and a transparent selector keep rows from flashing a solid
        // colour while scrolling or being touched.
        commentsList.setCacheColorHint(0);
        commentsList.setDivider(null);
        commentsList.setSelector(android.R.color.transparent);
        setContentView(layout);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // The popup is focusable so the EditText can receive keyboard input. The background
        // drawable together with outside-touchable lets a touch outside the content dismiss it.
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                // Only a task that is still running is cancelled. Pending or finished tasks are
                // left untouched.
                if (imageLoadTask != null && imageLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
                    imageLoadTask.cancel(true);
                    imageLoadTask = null;
                }
            }
        });

    }

    /**
     * This animates the view's background from fully transparent to half alpha (0x00 to 0x80) of
     * one dark grey over 400 ms. ArgbEvaluator blends each colour channel separately instead of
     * interpolating the packed int.
     */
    private void flashBackground(View banner) {

        ObjectAnimator anim = ObjectAnimator.ofInt(banner, "backgroundColor", Color.parseColor("#00343a40"), Color.parseColor("#80343a40"));
        anim.setDuration(400);
        anim.setEvaluator(new ArgbEvaluator());
        anim.start();

    }

    /**
     * The adapter wraps the shared comments list. The scroll listener asks the activity for the
     * next page when the user stops at the bottom.
     */
    private void setupList() {
        adapter = new CommentsAdapter(activity, comments);
        commentsList.setAdapter(adapter);

        commentsList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Example: with 45 total and 20 loaded, stopping with row 19 visible schedules
                // page 2. With 45 of 45 loaded, nothing more is requested.
                if (LastVisibleIndex == adapter.getCount() - 1 &&
                        scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

                    if (adapter.getCount() < totalCount) {

                        // The short delay runs the page increment and fetch on the handler's
                        // thread. The result comes back through onCommentsLoaded.
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                pageNumber++;
                                activity.fetchComments(designId, pageNumber);
                            }
                        }, 500);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {

                // For example, first visible row 12 with 8 rows on screen gives a last visible
                // index of 19.
                LastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
            }
        });
    }

    /**
     * This receives one page of comments as JSON from the activity. Page 1 replaces the list, and
     * later pages are appended to it.
     */
    public void onCommentsLoaded(String jsonObjectString) {
        if (pageNumber == 1) comments.clear();
        CommentListResult result = AppUtils2.fromJson(jsonObjectString, CommentListResult.class);
        totalCount = result.getCnt();
        List<CommentListResult.CommentsBean> temp = result.getComments();
        // A page with no comments array adds nothing but still updates totalCount.
        if (temp != null) comments.addAll(temp);

        if (comments.isEmpty()) {
            RelativeLayout tipLayout;
            // The child at index 1 is treated as the empty-list tip. It is inflated and inserted
            // only once, then reused.
            if (commentsLayout.getChildCount() > 1) {
                tipLayout = (RelativeLayout) commentsLayout.getChildAt(1);
            } else {
                tipLayout =
                        (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.comment_tip, null);
                RelativeLayout.LayoutParams avParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                commentsLayout.addView(tipLayout, 1, avParams);
            }
            tipLayout.setVisibility(View.VISIBLE);

        } else {
            // When comments exist, the tip, if it was ever added, is hidden instead of removed.
            if (commentsLayout.getChildCount() > 1) {
                RelativeLayout avLayout = (RelativeLayout) commentsLayout.getChildAt(1);

                avLayout.setVisibility(View.GONE);
            }
        }
        // The constructor has already created the adapter, so normally only a refresh happens
        // here.
        if (adapter == null)
            setupList();
        else
            adapter.setComments(comments);
    }

    /**
     * Without text nothing happens beyond a toast. Without a login, the reply is saved and login
     * starts. Otherwise the reply is sent and shown at once.
     */
    private void postReply(CommentListResult.CommentsBean replyTargetData) {
        if (commentInput.getText().toString().trim().equals("")) {
            AppUtils.showToastResource(R.string.error_no_text_in_comment, activity, false);
        } else if (!AppUtils2.isLoggedIn(activity)) {
            // The text, reply id and container are remembered before login type 5 starts. Nothing
            // is sent to the server in this branch.
            pendingText = commentInput.getText().toString();
            pendingReplyId = replyTargetData.getId();
            pendingContainer = replyContainer;

            ServerApiManager.getInstance().startLoginActivityForType(activity, null, 5);

        } else {
            // viewMode must hold an integer string, because Integer.valueOf throws otherwise. The
            // target author's id is passed as null when the comment has no author.
            ServerApiManager.getInstance()
                    .addComment(activity, activity, AppState.sessionId, designId, commentInput.getText().toString(), replyTargetData.getId(), Integer.valueOf(viewMode),(replyTargetData.getAuthor()==null)?null:replyTargetData.getAuthor().getId());

            // The local copy gets an in-reply-to entry carrying the target's author, so its row
            // shows the reply icon and "@name" line straight away.
            CommentListResult.CommentsBean.InReplyToBean.AuthorBeanX authorBeanX =(replyTarget.getAuthor()==null)?null:new CommentListResult.CommentsBean.InReplyToBean.AuthorBeanX(replyTarget.getAuthor());
            CommentListResult.CommentsBean.InReplyToBean inReplyToBean = new CommentListResult.CommentsBean.InReplyToBean();
            inReplyToBean.setAuthor(authorBeanX);
            CommentListResult.CommentsBean commentsBean = new CommentListResult.CommentsBean(AppCache.getUserDetails().getFullName(), AppCache.getUserDetails().getUserId(), AppCache.getUserDetails().getUrlUserThumbnail(), commentInput.getText().toString(), String.valueOf(System.currentTimeMillis()));
            commentsBean.setInReplyTo(inReplyToBean);
            // The new reply goes to the top with the current time in milliseconds as its
            // timestamp, before the server's copy arrives.
            comments.add(0, commentsBean);
            adapter.setComments(comments);
            // Reply mode is turned off only after a reply is actually posted.
            replyMode = false;
            activity.increaseCommentCount();
        }
    }

    /**
     * When not logged in, only the text is saved and login type 4 starts. Otherwise the comment is
     * sent at once.
     */
    private void submitComment() {
        if (!AppUtils2.isLoggedIn(activity)) {
            pendingText = commentInput.getText().toString();
            ServerApiManager.getInstance().startLoginActivityForType(activity, null, 4);
        } else {
            sendComment(commentInput);
        }
    }

    /**
     * The comment is posted with an empty reply id and an empty target author. A local copy is put
     * at the top of the list and the empty-list tip is hidden.
     */
    public void sendComment(EditText textBox) {
        ServerApiManager.getInstance().addComment(activity, activity, AppState.sessionId, designId, textBox.getText().toString(), "", Integer.valueOf(viewMode),"");

        comments.add(0, new CommentListResult.CommentsBean(AppCache.getUserDetails().getFullName(), AppCache.getUserDetails().getUserId(), AppCache.getUserDetails().getUrlUserThumbnail(), textBox.getText().toString(), String.valueOf(System.currentTimeMillis())));
        adapter.setComments(comments);
        if (commentsLayout.getChildCount() > 1) {
            RelativeLayout nav = (RelativeLayout) commentsLayout.getChildAt(1);
            nav.setVisibility(View.GONE);
        }
        textBox.setText("");
        activity.increaseCommentCountAndRefresh();

        // Resetting to page 1 makes the next onCommentsLoaded replace the list, which swaps the
        // local copy for server data.
        pageNumber = 1;
    }

    /**
     * This puts back text saved before a login redirect. It expects the popup to have been
     * constructed, so that commentInput is set.
     */
    public void restoreText() {
        commentInput.setText(pendingText);
    }

    public static void hideKeyboard(final Context c, final EditText t) {
        InputMethodManager imm = (InputMethodManager) c
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The hide request is sent only when the input method reports it is active. The field's
        // window token picks the window to hide it from.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(t.getWindowToken(), 0);
        }
    }

    /**
     * This fills each comment row. It is static, so it reaches the popup's state only through the
     * static fields such as commentInput, replyTarget and autoTranslate.
     */
    public static class CommentsAdapter extends ArrayAdapter<CommentListResult.CommentsBean> {
        Activity activity;
        Resources res;
        private ArrayList<CommentListResult.CommentsBean> comments = new ArrayList<>();
        boolean autoTranslate = true;

        public CommentsAdapter(Activity context,
                ArrayList<CommentListResult.CommentsBean> comments) {
            super(context, R.layout.lst_comments_bar, comments);
            activity = context;
            this.comments = comments;
            res = context.getResources();
        }

        /**
         * Replacing the list reference and notifying redraws the rows. Callers pass the same
         * shared list that the popup mutates.
         */
        public void setComments(ArrayList<CommentListResult.CommentsBean> comment) {
            comments = comment;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final CommentListResult.CommentsBean comment=comments.get(position);

            ViewHolder holder;

            if (convertView == null) {
                LayoutInflater inflater =
                        (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.item_comment_sub, null);

                holder = new ViewHolder();
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.CommentsThumbnail);
                holder.thumbnail.setBackgroundResource(R.drawable.comment_profile_image);
                holder.thumbnail.getBackground().setColorFilter(null);
                holder.nameView = (TextView) convertView.findViewById(R.id.CommentName);
                holder.descriptionView =
                        (TextView) convertView.findViewById(R.id.CommentDescription);
                holder.tagView=convertView.findViewById(R.id.tag);
                holder.translatedView=(TextView) convertView.findViewById(R.id.CommentDescription_);
                holder.dateView = (TextView) convertView.findViewById(R.id.CommentDate);
                holder.targetNameView=(TextView) convertView.findViewById(R.id.targetName);
                holder.replyIcon=(ImageView) convertView.findViewById(R.id.icon);
                holder.subCommentsList = (LinearLayout) convertView
                        .findViewById(R.id.SubCommentsList);
                convertView.setTag(holder);
            } else {
                // A recycled row gets its placeholder image back, its tag and click listener
                // cleared, and its sub-comment views removed, so nothing from the earlier comment
                // shows through.
                holder = (ViewHolder) convertView.getTag();
                holder.thumbnail.setBackgroundDrawable(activity.getResources()
                        .getDrawable(R.drawable.comment_profile_image));
                holder.thumbnail.setTag("");
                holder.thumbnail.setOnClickListener(null);
                holder.subCommentsList.removeAllViews();
            }
            final CommentListResult.CommentsBean.InReplyToBean replyTo=comment.getInReplyTo();
            // INVISIBLE, rather than GONE, keeps the space for the reply line so rows keep the
            // same layout.
            if(replyTo==null) {
                holder.targetNameView.setVisibility(View.INVISIBLE);
                holder.replyIcon.setVisibility(View.INVISIBLE);

            }
            else {
                holder.targetNameView.setVisibility(View.VISIBLE);
                holder.replyIcon.setVisibility(View.VISIBLE);
                String name=(replyTo.getAuthor()==null)?"":replyTo.getAuthor().getDisplayName();
                holder.targetNameView.setText(name);
            }
            // The thumbnail's cache key is "thumb" plus the author id. The profile link is set
            // only when an id is present.
            if (comment.getAuthor() != null) {
                loadImage(holder.thumbnail, "thumb"+comment.getAuthor().getId(),
                        comment.getAuthor().getImageUrl(), false, false, true);
                holder.nameView.setText(comment.getAuthor().getDisplayName());
                if (comment.getAuthor().getId() != null) {
                    setProfileClickListener(holder.thumbnail,
                            comment.getAuthor().getId());
                }
            }
            if(comment.getBody().length()>200) {
                String body= comment.getBody().substring(0, 199);
                holder.descriptionView.setText(body);
            }
            else
                holder.descriptionView.setText(comment.getBody());
            // With translation on and a non-blank translation, only the translated text is shown.
            // A missing or blank translation, or translation turned off, falls back to the
            // original body in dark text.
            if(CommentsPopup.autoTranslate) {
                String translatedBody= (comment.getBodyTranslated()==null)?"":comment.getBodyTranslated().trim();
                if(TextUtils.isEmpty(translatedBody)) {
                    holder.descriptionView.setTextColor(0xff343a40);
                    holder.descriptionView.setVisibility(View.VISIBLE);
                    holder.translatedView.setVisibility(View.GONE);
                    holder.tagView.setVisibility(View.GONE);
                }
                else {
                    holder.descriptionView.setTextColor(0xffa4a4a4);
                    holder.descriptionView.setVisibility(View.GONE);
                    holder.translatedView.setTextColor(0xff343a40);
                    holder.translatedView.setVisibility(View.VISIBLE);
                    holder.translatedView.setText(comment.getBodyTranslated());
                    holder.tagView.setVisibility(View.GONE);
                }

            }
            else {
                holder.descriptionView.setTextColor(0xff343a40);
                holder.descriptionView.setVisibility(View.VISIBLE);
                holder.translatedView.setVisibility(View.GONE);
                holder.tagView.setVisibility(View.GONE);
            }
            // The timestamp is turned into a relative "time ago" label using the app's resources.
            holder.dateView.setText(AppUtils2.getTimeAgo(res, comment.getTimestamp()));
            // Tapping anywhere on the row starts a reply to this comment.
            setReplyClickListener(convertView, holder.subCommentsList, comment);

            // Skipped when getAuthor() is null, like the guarded call above.
            if (comment.getAuthor() != null)
                setProfileClickListener(holder.thumbnail,
                        comment.getAuthor().getId());
            return convertView;
        }
        private void setReplyClickListener(View v, final LinearLayout layout,
                                           final CommentListResult.CommentsBean comment) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    CommentsPopup.replyMode = true;
                    commentInput.requestFocus();
                    replyTarget = comment;
                    replyContainer = layout;
                    String targetName=(replyTarget.getAuthor()==null)?"":replyTarget.getAuthor().getDisplayName();
                    commentInput.setHint("@"+targetName);
                    InputMethodManager imm = (InputMethodManager) activity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(commentInput, 0);
                }
            });
        }
        /**
         * This opens the profile page for userId. The extra's key is the package name followed by
         * ".current_user".
         */
        private void setProfileClickListener(ImageView view, final String userId) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(activity, ProfilePageActivity.class);
                    i.putExtra(activity.getApplicationContext().getPackageName() + ".current_user",
                            userId);
                    activity.startActivity(i);
                }
            });
        }
        /**
         * Each call starts one ImageLoader and stores it in imageLoadTask so dismissing the popup
         * can cancel it.
         */
        public void loadImage(ImageView dest, String filePath, String urlStr, boolean isRedesign,
                              boolean setToThumbnail, boolean scaleToFit) {
            if (isRedesign) {
                // The redesign path keys its image with a "redesign" prefix and loads it at a
                // fixed 1024 by 768.
                ImageLoader task = new ImageLoader(activity, "redesign"+filePath);
                imageLoadTask = task;
                if ("my home mobile designs".equals(listType)
                        || "profile home mobile designs".equals(listType)) {
                    boolean isPublished = true;
                    try {
                        // A status of 1 counts as published. If the lookup throws, for example on
                        // a bad index, the item is treated as published.
                        isPublished = designItems.get(selectedItemIndex).getStatus() == 1;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    task.prepareRedesign(designTitle, listType, designId, designFormat,
                            designCategory, designSubtype, designStyle, isPublished,
                            designSource, false, "false");
                } else {
                    task.prepareRedesign(designTitle, listType, designId, designFormat, "", "",
                            designStyle, true, designSource, false, "false");

                }
                task.loadImage(urlStr, dest, 1024, 768, false);
            } else {
                ImageLoader task;
                // The third constructor argument is false only when viewMode is "3".
                if ("3".equals(viewMode)) {
                    task = new ImageLoader(activity, filePath, false);
                } else {
                    task = new ImageLoader(activity, filePath, true);
                }
                imageLoadTask = task;
                // Thumbnail loads skip both caches and round the corners.
                if (setToThumbnail) {
                    task.useMemoryCache = false;
                    task.useDiskCache = false;
                    task.roundCorners = true;
                }
                // The target size is taken from the ImageView's layout params, so dest must
                // already have them.
                task.loadImage(urlStr, dest, dest.getLayoutParams().width,
                        dest.getLayoutParams().height, true, scaleToFit, null);
            }
        }
        /**
         * This caches a row's child views so a recycled row skips the findViewById lookups.
         */
        class ViewHolder {
            ImageView thumbnail;
            TextView nameView, dateView, descriptionView,targetNameView,translatedView;
            View tagView;
            LinearLayout subCommentsList;
            ImageView replyIcon;
        }

    }
}
