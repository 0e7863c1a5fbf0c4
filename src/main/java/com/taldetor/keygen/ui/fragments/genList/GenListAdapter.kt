/*
 * Shows a list of password strings in a RecyclerView, one row per string, and sends copy and
 * regenerate button taps back to a Callback as the row's adapter position. The adapter only reads
 * the list, so changes made to it appear on screen only after its owner calls a notify method.
 */
package com.taldetor.keygen.ui.fragments.genList

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taldetor.keygen.R

class GenListAdapter(
    private val items: List<String>,
    private val callback: Callback
) : RecyclerView.Adapter<GenListAdapter.PasswordViewHolder>() {

    interface Callback {
        fun onCopyClick(position: Int)

        fun onRegenerateClick(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PasswordViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(
            R.layout.item_password,
            parent,
            false
        )
        return PasswordViewHolder(v)
    }

    override fun onBindViewHolder(holder: PasswordViewHolder, position: Int) {
        holder.passwordText.text = items[position]
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Declared inner so the click listeners can reach the adapter's callback. Each listener is set
     * once per holder and reads adapterPosition at tap time, so a recycled row reports its current
     * position rather than the one it was created at.
     */
    inner class PasswordViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val passwordText: TextView = itemView.findViewById(R.id.tx_password)
        private val copyButton: ImageButton = itemView.findViewById(R.id.ibt_copy)
        private val regenerateButton: ImageButton = itemView.findViewById(R.id.ibt_regenerate)

        init {
            copyButton.setOnClickListener {
                callback.onCopyClick(adapterPosition)
            }

            regenerateButton.setOnClickListener {
                callback.onRegenerateClick(adapterPosition)
            }
        }
    }
}
