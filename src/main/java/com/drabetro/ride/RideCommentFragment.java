/*
 * Shows the messages of one ride and lets the signed-in user post a new one. The list comes from a
 * POST that sends the stored user id, access token and event id, and its reply fills a
 * CommentAdapter; tapping a row opens that author's profile. Posting builds a Comment from the
 * text box, shows a modal progress dialog and sends a second POST; a non-empty "result" in the
 * reply clears the box and fetches the list again. Both requests carry the same tag, so onPause
 * can cancel them together and onResume can close a dialog left showing and refetch.
 */
package com.drabetro.ride;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.drabetro.DrabeTroApplication;
import com.drabetro.R;
import com.drabetro.cache.SimpleImageLoader;
import com.drabetro.entity.Comment;
import com.drabetro.entity.Comments;
import com.drabetro.entity.Event;
import com.drabetro.misc.DrabeTroGsonRequest;
import com.drabetro.misc.DrabeTroStringRequest;
import com.drabetro.misc.S3Helper;
import com.drabetro.misc.Utils;
import com.drabetro.profile.ProfileDetailActivity;
import com.drabetro.ui.CircularImageView;

import dev.seltadex.libs.actionbarplus.app.ActionBarListFragment;
import dev.seltadex.libs.actionbarplus.dialog.ProgressDialogFragment;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RideCommentFragment extends ActionBarListFragment
implements Response.Listener<Comments>, Response.ErrorListener, View.OnClickListener {

	private static final String TAG = "ride_comment";
	/**
	 * Holds the "user_id" and "access_token" values sent with every request; each defaults to an
	 * empty string when absent.
	 */
	private SharedPreferences mSharedPreferences;
	private SimpleImageLoader mImageLoader;
	private S3Helper s3Helper;
	private CommentAdapter cAdapter;
	/**
	 * Taken from the host activity in onActivityCreated; when set, its id replaces event_id before
	 * each request.
	 */
	private Event event;
	/**
	 * Event id sent to the server: read from the arguments in onCreate and overwritten by event.id
	 * whenever an event is known.
	 */
	private String event_id;

	private TextView commentText;
	private ImageButton sendComment;
	private static final String ARG_EVENT = "event";
	private static final String ARG_EVENT_ID = "event_id";
	/**
	 * Dialog shown while a comment is posted; onResume checks whether it is still added to tell
	 * that a post was interrupted.
	 */
	private DialogFragment progressFragment;

	/**
	 * Puts a fragment with empty arguments into the container, so event_id stays null unless the
	 * host activity supplies an event. commitAllowingStateLoss lets this run even after the state
	 * has been saved.
	 */
	public static void show(FragmentManager fm){
		Bundle args = new Bundle();
		FragmentTransaction ft = fm.beginTransaction();
		final RideCommentFragment fragment = new RideCommentFragment();
		fragment.setArguments(args);
		ft.replace(R.id.container, fragment);
		ft.commitAllowingStateLoss();
	}

	/**
	 * The event is stored in the arguments, but onCreate reads only the id; the event used for
	 * requests comes from the host activity.
	 */
	public static RideCommentFragment newInstance(String event_id, Event event) {
		final RideCommentFragment fragment = new RideCommentFragment();
		Bundle args = new Bundle();
		args.putString(ARG_EVENT_ID, event_id);
		args.putSerializable(ARG_EVENT, event);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (getArguments() != null) {
			event_id = getArguments().getString(ARG_EVENT_ID);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_ride_comment, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		commentText = (TextView)view.findViewById(R.id.commentText);
		sendComment = (ImageButton)view.findViewById(R.id.sendComment);
		sendComment.setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setEmptyText("Send a message to your travellers");

		// Only a RideDetailActivity host provides the event; under any other host event stays null
		// and the id from the arguments is sent.
		if(getActivity() instanceof RideDetailActivity){
			event = ((RideDetailActivity)getActivity()).getEvent();
		}
		mImageLoader = DrabeTroApplication.getInstance().getImageLoader();
		s3Helper = DrabeTroApplication.getInstance().getS3Helper();
		// Runs here because the event from the activity is needed before the first request.
		getComments();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels every request tagged by this fragment, both the list fetch and any comment post,
		// so no reply reaches a paused fragment; requests tagged "fbusers" are cancelled too.
		DrabeTroApplication.getInstance().getRequestQueue().cancelAll(TAG);
		DrabeTroApplication.getInstance().getRequestQueue().cancelAll("fbusers");
	}

	@Override
	public void onResume() {
		super.onResume();
		// A comment post cancelled in onPause leaves its dialog up: it is closed and the list
		// fetched again, which shows whether the comment was added. The typed text stays.
		if(progressFragment != null && progressFragment.isAdded()){
			progressFragment.dismiss();
			getComments();
		}
	}

	/**
	 * Posts userid, access_token and event_id to the comments URL; Volley passes the parsed
	 * Comments to onResponse, or a failure to onErrorResponse, both on this fragment. Refreshing
	 * event_id from event first keeps the id in step with the host's current event.
	 */
	private void getComments(){

		if(event !=null){
			event_id = event.id+"";
		}
		final ArrayMap<String,String> params = new ArrayMap<String,String>();
		params.put("userid", mSharedPreferences.getString("user_id", ""));
		params.put("access_token", mSharedPreferences.getString("access_token", ""));
		params.put("event_id", event_id);

		final DrabeTroGsonRequest<Comments> request = new DrabeTroGsonRequest<Comments>
		(Method.POST, getString(R.string.url_base, getString(R.string.url_get_comments)), Comments.class, null,params, this, this);
		request.setTag(TAG);
		final RequestQueue rq = DrabeTroApplication.getInstance().getRequestQueue();
		rq.add(request);
		rq.start();
	}
	@Override
	public void onErrorResponse(VolleyError error) {
		// Stops the loading state so the list area shows again, then lets the shared helper report
		// the failure.
		setListShown(true);
		Utils.handleError(getActivity(), error);
	}

	@Override
	public void onResponse(Comments response) {
		setListShown(true);
		// Each reply builds a new adapter over response.result.data.comments, replacing the old
		// list instead of merging into it; row clicks read their comment from this adapter.
		cAdapter = new CommentAdapter(getActivity(), 0, response.result.data.comments);
		setListAdapter(cAdapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Opens the profile of the comment's author, passing its user id and display name.
		final Comment comment = cAdapter.getItem(position);
		Intent profileIntent = new Intent(getActivity(), ProfileDetailActivity.class);
		profileIntent.putExtra("bundle_user_id", comment.userid);
		profileIntent.putExtra("bundle_user_name", comment.name);
		startActivity(profileIntent);
	}

	/**
	 * Binds each Comment to an item_comment_list row. Resource 0 is passed because getView
	 * inflates the layout itself instead of using ArrayAdapter's default binding.
	 */
	private class CommentAdapter extends ArrayAdapter<Comment>{

		private LayoutInflater mInflater;

		public CommentAdapter(Context context, int resource,
				List<Comment> objects) {
			super(context, resource, objects);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only a new row is inflated; a recycled row already carries its cached child views in
			// its tag.
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.item_comment_list, parent, false);
			}

			final TextView name = ViewHolder.get(convertView, R.id.name);
			final TextView comment = ViewHolder.get(convertView, R.id.comment);
			final TextView time = ViewHolder.get(convertView, R.id.time);
			final CircularImageView image = ViewHolder.get(convertView, R.id.image);

			final Comment commentItem = getItem(position);

			if(commentItem !=null){
				name.setText(commentItem.name);
				comment.setText(commentItem.comment);
				time.setText(Utils.getDisplayDateTime(commentItem.data_time));
				// Loads the author's picture through the shared image loader from the URL S3Helper
				// builds out of the author's user id.
				image.setImageUrl(s3Helper.getUrl(commentItem.userid), commentItem.name, mImageLoader);
			}
			return convertView;
		}
	}

	// Caches looked-up child views in the row view's tag, keyed by view id.
	public static class ViewHolder {
		/**
		 * The first call on a row creates the SparseArray and stores it as the row's tag; later
		 * calls find the child there, so findViewById runs once per id per row. Example: the four
		 * get calls in getView do four lookups on a new row and none when it is reused. The row's
		 * tag must not be used for anything else, since it is cast to SparseArray.
		 */
		@SuppressWarnings("unchecked")
		public static <T extends View> T get(View view, int id) {
			SparseArray<View> viewHolder = (SparseArray<View>) view .getTag();
			if (viewHolder == null) {
				viewHolder = new SparseArray<View>();
				view.setTag(viewHolder);
			}
			View childView = viewHolder.get(id);
			if (childView == null) {
				childView = view.findViewById(id);
				viewHolder.put(id, childView);
			}
			return (T) childView;
		}
	}

	/**
	 * Sends one comment for the current event; blank text returns at once with no request. The
	 * modal, non-cancelable dialog covers the wait, and both reply paths dismiss it. A non-empty
	 * "result" clears the text box and refetches the list so the new comment appears; an empty one
	 * shows a toast and keeps the text for another try.
	 */
	private void addComment(final Comment comment){

		if(TextUtils.isEmpty(comment.comment)){
			return;
		}

		progressFragment = ProgressDialogFragment.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
				.setMessage("Adding comment...").setCancelable(false).setCancelableOnTouchOutside(false).show();
		if(event !=null){
			event_id = event.id+"";
		}

		final ArrayMap<String,String> params = new ArrayMap<String,String>();
		params.put("userid", mSharedPreferences.getString("user_id", ""));
		params.put("access_token", mSharedPreferences.getString("access_token", ""));
		params.put("event_id", event_id);
		params.put("comment", comment.comment);
		params.put("date_time", comment.data_time);
		params.put("name", comment.name);
		final DrabeTroStringRequest request = new DrabeTroStringRequest
		(Method.POST, getString(R.string.url_base, getString(R.string.url_add_comment)), params,new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				final String key = "result";
				try {
					JSONObject object = new JSONObject(response);
					// A reply without "result", or one that is not JSON, just closes the dialog
					// and keeps the typed text.
					if(object.has(key)){
						String result  = object.getString(key);
						if(!TextUtils.isEmpty(result)){
							commentText.setText(null);
							getComments();
						}
						else{
							Toast.makeText(getActivity(), "Message not added. Try Again.", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Placed after the branches so every reply that arrives, parsed or not, closes the
				// dialog.
				progressFragment.dismiss();

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A failed request only closes the dialog; the text stays so it can be sent again.
				progressFragment.dismiss();
			}
		});
		request.setTag(TAG);
		final RequestQueue rq = DrabeTroApplication.getInstance().getRequestQueue();
		rq.add(request);
		rq.start();
	}
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.sendComment:
			// The comment carries the stored user id, the current formatted time and the typed
			// text; addComment drops it if the text is empty.
			final Comment comment = new Comment();
			comment.userid = mSharedPreferences.getString("user_id", "");
			comment.data_time = Utils.getCurrentFormattedDateTime();
			comment.comment = commentText.getText().toString();
			addComment(comment);
			break;

		default:
			break;
		}
	}
}
