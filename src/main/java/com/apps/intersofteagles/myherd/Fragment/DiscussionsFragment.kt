/*
 * Shows discussion posts from the Firebase "discussions" node in a RecyclerView. Tapping a post
 * opens it in DiscussionActivity, and a long press lets the author or an admin delete it.
 * onViewCreated reads the optional post type and the stored class name, builds the adapter, then
 * calls loadMessages. loadMessages builds the query and attaches two listeners: a one-shot
 * listener that only ends the spinner or reports an empty result or an error, and
 * childEventListener, which feeds each added, changed or removed child into the adapter. That same
 * listener instance is detached from whatever query is held in the field, both before reattaching
 * and in onDestroyView.
 */
package com.apps.intersofteagles.myherd.Fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.apps.intersofteagles.myherd.Activity.DiscussionActivity
import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Adapters.DiscussionAdapter
import com.apps.intersofteagles.myherd.Commoners.BaseFragment
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.MDate
import com.apps.intersofteagles.myherd.POJOs.Discussion
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.enums.PostType
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

import kotlinx.android.synthetic.main.fragment_discussions.*
import kotlinx.android.synthetic.main.fragment_discussions.view.*

class DiscussionsFragment : BaseFragment() {
    var adapter: DiscussionAdapter? = null
    internal var query: Query? = null
    // Null means no filter, which gives the time-ordered query and lets every child through
    // childEventListener.
    internal var postType: PostType? = null
    // May be null; childEventListener compares it with each post's class_name when a type is set.
    private var userClass: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_discussions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // as? yields null for a missing or differently typed argument, which selects the
        // unfiltered query.
        postType = arguments?.getSerializable("type") as? PostType
        userClass = preference.getString("class_name",null)

        requireView().recycler.setHasFixedSize(true)

        // The first lambda handles a tap on a post; the second handles a long press and returns
        // whether it was consumed.
        adapter = DiscussionAdapter(activity!!,
                { discussion ->
                    startActivity(
                            Intent(activity!!, DiscussionActivity::class.java)
                                    .putExtra("type", discussion.type)
                                    .putExtra("username", discussion.username)
                                    .putExtra("id", discussion.id)
                                    .putExtra("content", discussion.content)
                                    .putExtra("topic", discussion.topic)
                                    .putExtra("time", MDate(discussion.time).smartDate())

                    )
                    // Called after startActivity so that the slide animation applies to that
                    // transition.
                    activity?.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left)
                },
                { discussion, position ->
                    // only the author or an admin may delete a post
                    return@DiscussionAdapter if (discussion.uid == MainActivity.USER_ID || C.isAdmin()) {
                        // Deletion removes the node keyed by the post id and also drops the row at
                        // the position captured when the long press happened.
                        AlertDialog.Builder(activity!!)
                                .setItems(arrayOf("Delete Post")) { _, _ ->
                                    database.child("discussions").child(discussion.id).removeValue()
                                    adapter?.remove(position)
                                }
                                .create()
                                .show()
                        // True marks the long press as handled; non-authors who aren't admins get
                        // false and no dialog.
                        true
                    } else false
                }
        )

        recycler.adapter = adapter
        loadMessages()

        requireView().refresh.setOnRefreshListener {
            // Pulling to refresh only hides the spinner; rows stay current through
            // childEventListener rather than by reloading.
            refresh?.isRefreshing = false
        }
    }

    private fun loadMessages() {
        requireView().refresh?.isRefreshing = true
        adapter?.clear()
        
        // Detaches from the previous query before the field is replaced, so the old query stops
        // adding rows to the cleared adapter; on the first call the field is null and this is
        // skipped.
        query?.removeEventListener(childEventListener)

        query = database
                .child("discussions")
                .orderByChild("time")
                .limitToLast(100)

        // With a type, the time ordering and the 100-row limit are dropped and replaced by an
        // equality match on the type's name.
        if(postType != null) query = database.child("discussions").orderByChild("type").equalTo(postType?.name)

        // Runs once after the initial load, only to stop the spinner or show a toast; the rows
        // themselves arrive through the child listener.
        query?.addListenerForSingleValueEvent(
                object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        // The view is null once it has been destroyed, so the callback returns
                        // without touching it.
                        val root = view ?: return
                        root.refresh?.isRefreshing = false
                        if (!dataSnapshot.exists()) Toast.makeText(activity, "No discussions yet", Toast.LENGTH_SHORT).show()
                    }

                    override fun onCancelled(databaseError: DatabaseError) {
                        val root = view ?: return
                        root.refresh?.isRefreshing = false
                        Toast.makeText(activity, databaseError.message, Toast.LENGTH_SHORT).show()
                    }
                }
        )
        query?.addChildEventListener(childEventListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        query?.removeEventListener(childEventListener)
    }

    val childEventListener = object : ChildEventListener {
        override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
            if (dataSnapshot.exists()) {
                val model = dataSnapshot.getValue(Discussion::class.java)
                // With a type set, only posts whose class_name equals the stored class pass; a
                // null stored class matches posts with a null class_name.
                if (postType == null || userClass == model?.class_name)
                    adapter?.addMsg(model)
            }
        }

        override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
            if (dataSnapshot.exists()) {

                val model = dataSnapshot.getValue(Discussion::class.java)

                if (postType == null || userClass == model?.class_name)
                    adapter?.changeMsg(model)
            }

        }

        override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            // Removals aren't filtered; the adapter receives every removed post.
            adapter?.removeMsg(dataSnapshot.getValue(Discussion::class.java))

        }

        // Moves are ignored, so rows keep the order in which they were added.
        override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            //Unimplemented
        }

        override fun onCancelled(databaseError: DatabaseError) {
            // UnImplemented
        }
    }

}
