/*
 * Lists the current user's own discussion posts from the Firebase database. The DiscussionAdapter
 * is built once: its first callback opens DiscussionActivity for a post, and its second offers
 * deletion of the user's own posts. loadMessages clears the adapter and queries "discussions"
 * where uid equals MainActivity.USER_ID. A one-time value listener on that query stops the refresh
 * indicator and reports an empty result or an error. A child listener feeds added and removed
 * posts into the adapter. The child listener is detached before each new query and in
 * onDestroyView, so at most one query feeds the adapter.
 */
@file:JvmName("MyPostsFragmentKt")

package com.apps.intersofteagles.myherd.Fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.apps.intersofteagles.myherd.Activity.DiscussionActivity
import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Adapters.DiscussionAdapter
import com.apps.intersofteagles.myherd.Commoners.BaseFragment
import com.apps.intersofteagles.myherd.Commoners.MDate
import com.apps.intersofteagles.myherd.POJOs.Discussion
import com.apps.intersofteagles.myherd.R
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener


private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class MyPostsFragment : BaseFragment() {
    /**
     * Kept across view recreation. It is null only before the first onViewCreated.
     */
    var adapter: DiscussionAdapter? = null

    /**
     * Remembers which query holds childEventListener, so that listener can be detached later.
     */
    internal var query : Query? = null

    
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_my_posts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.recycler).setHasFixedSize(true)

        // The adapter outlives the view; later views reuse it and reload its posts.
        if (adapter == null){
            adapter =
                DiscussionAdapter(requireActivity(), fun(discussion: Discussion): Unit{
                    // The post's fields go to DiscussionActivity as extras, with the time already
                    // formatted by MDate.smartDate.
                    val intent = Intent(requireActivity(), DiscussionActivity::class.java)
                        .putExtra("username", discussion.username)
                        .putExtra("id", discussion.id)
                        .putExtra("type", discussion.type)
                        .putExtra("content", discussion.content)
                        .putExtra("topic", discussion.topic)
                        .putExtra("time", MDate(discussion.time).smartDate())
                    startActivity(intent)
                }, fun(discussion: Discussion, earlier_pos: Int): Boolean{
                    // Only the author of a post may delete it
                    if(discussion.uid!= MainActivity.USER_ID)
                        // Returns false for another user's post without showing a dialog, and true
                        // once the delete dialog is shown.
                        return false
                    val alertDialog = AlertDialog.Builder(
                        requireActivity()
                    )
                    alertDialog.setItems(
                        arrayOf<CharSequence>("Delete Post")
                    ) { dialog, pos ->
                        val db = database
                        // Removes the node at discussions/<id>, then drops the row at the position
                        // captured when the dialog opened. onChildRemoved will also pass this post
                        // to removeMsg.
                        db.child("discussions").child(discussion.id).removeValue()
                        adapter?.remove(earlier_pos)
                    }
                    alertDialog.create().show()
                    return true
                })
        }
        // Runs on every view creation, so the reused adapter is emptied and refilled from a fresh
        // query.
        loadMessages()

        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = adapter


        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(object :
            SwipeRefreshLayout.OnRefreshListener {
            // A pull to refresh only hides the indicator; it does not call loadMessages again.
            override fun onRefresh() {
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
            }
        })

    }


    private fun loadMessages() {
        // Stays visible until the one-time value listener answers or fails.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = true
        adapter?.clear()
        // Detaching the previous listener keeps an old query from adding duplicate posts into the
        // adapter that was just cleared.
        if (query != null) query?.removeEventListener(childEventListener)
        query = database.child("discussions").orderByChild("uid").equalTo(MainActivity.USER_ID)
        query?.also {
            // This one-time read is used only for the indicator and the empty or error toast. The
            // posts themselves arrive through the child listener.
            it.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // The answer can arrive after the view is destroyed. Returning when view is
                    // null skips work on a layout that no longer exists.
                    val root = view ?: return
                    root.findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false

                    if (!dataSnapshot.exists()) {
                        Toast.makeText(requireActivity(), "You have not posted anything", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    val root = view ?: return
                    root.findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
                    Toast.makeText(requireActivity(), databaseError.message, Toast.LENGTH_SHORT).show()
                }
            })
        }
        // onChildAdded fires for each post already matching and for each later match, so this
        // listener fills the list.
        query?.addChildEventListener(childEventListener)
    }

    private val childEventListener = object : ChildEventListener {
        override fun onChildAdded(dataSnapshot: DataSnapshot, s: String?) {
            // Each snapshot is mapped to a Discussion and appended through addMsg.
            if (dataSnapshot.exists()) {
                if (adapter != null) {
                    adapter?.addMsg(dataSnapshot.getValue<Discussion>(Discussion::class.java))
                }
            }

        }

        override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?) {

        }

        override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            if (adapter != null) {
                // The removed post is mapped from the snapshot and handed to removeMsg, which
                // takes it out of the list.
                adapter?.removeMsg(dataSnapshot.getValue<Discussion>(Discussion::class.java))
            }
        }

        override fun onChildMoved(dataSnapshot: DataSnapshot, s: String?) {

        }

        override fun onCancelled(databaseError: DatabaseError) {

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops updates reaching the adapter while no view exists. The adapter itself is kept for
        // the next view.
        if (query != null) query?.removeEventListener(childEventListener)
    }
    
}
