/*
 * Backs a RecyclerView list of banned names that can be narrowed by a text query. allItems holds
 * every entry and filteredItems the rows on screen; add, insert and remove calls change both
 * lists. The Filter builds a new filteredItems from allItems on a worker thread and swaps it in on
 * the main thread. Positions given to callers and to the click listener are indexes into
 * filteredItems.
 */
package com.evvenor.prodality.vemos.ui.banlist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evvenor.prodality.vemos.R
import com.evvenor.prodality.vemos.ui.ItemClickListener
import java.util.Locale

class BanListAdapter(): RecyclerView.Adapter<BanListAdapter.BanViewHolder>(),
    Filterable {
    /**
     * The full list; after a filter pass it shares the same BanItem objects with filteredItems,
     * which removeItem relies on to find the entry here.
     */
    private val allItems = ArrayList<BanItem>()
    private var filteredItems = ArrayList<BanItem>()
    private var itemSelectedListener: ItemClickListener? = null
    /**
     * True after a non-empty query and false after an empty one; read through isFiltering.
     */
    private var filtering = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BanViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_item_ban_list, parent, false)
        return BanViewHolder(itemView)
    }

    private fun addItem(item: BanItem){
        allItems.add(item)
        filteredItems.add(item)
        notifyItemInserted(filteredItems.size - 1)
    }

    fun clearItems(){
        allItems.clear()
        filteredItems.clear()
    }

    /**
     * pos is a row in filteredItems. The item at that row is then removed from allItems by
     * equality, so removing a row from a filtered view also drops the entry from the full list.
     */
    fun removeItem(pos: Int){
        allItems.remove(filteredItems[pos])
        filteredItems.removeAt(pos)
        notifyItemRemoved(pos)
    }

    /**
     * Returns the row in the shown list whose name matches while ignoring case, e.g. "ALEX" finds
     * "Alex" at row 2. Returns -1 when nothing matches or the list is empty.
     */
    fun indexOfName(name: String): Int{
        if(filteredItems.isNotEmpty()){
            var i = 0
            for(item in filteredItems){
                if(item.name.equals(name, ignoreCase = true)){
                    return i
                }
                i++
            }
        }
        return -1
    }

    /**
     * A null list adds nothing, and each item is inserted and announced one at a time.
     */
    fun addItems(list: ArrayList<BanItem>?){
        list?.let {
            for(item in it){
                addItem(item)
            }
        }
    }

    fun setOnItemSelectedListener(onItemSelectedListener: ItemClickListener){
        this.itemSelectedListener = onItemSelectedListener
    }

    fun isFiltering() = filtering

    override fun onBindViewHolder(holder: BanViewHolder, position: Int) {
        holder.bind(filteredItems[position])
    }

    override fun getItemCount(): Int {
        return if (filteredItems.isEmpty()) 0 else filteredItems.size
    }

    override fun getFilter(): Filter {
        return object: Filter(){
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                // This runs on a worker thread, so the shown list is only replaced in
                // publishResults, on the main thread.
                val query = charSequence.toString()
                val filterResults = FilterResults()
                if(query.isEmpty()){
                    filtering = false
                    // A copy, so later changes to allItems do not reach the shown list until the
                    // next filter pass.
                    filterResults.values = ArrayList(allItems)
                }else{
                    val matches = java.util.ArrayList<BanItem>()
                    filtering = true
                    for (item in allItems) {
                        // Case is ignored on both sides, so the query "jo" keeps "John" and
                        // "Major".
                        if (item.name.lowercase(Locale.getDefault()).contains(query, ignoreCase = true)) {
                            matches.add(item)
                        }
                    }
                    filterResults.values = matches
                }
                return filterResults
            }

            override fun publishResults(
                charSequence: CharSequence,
                filterResults: FilterResults
            ) {
                filteredItems = filterResults.values as java.util.ArrayList<BanItem>
                notifyDataSetChanged()
            }
        }
    }

    inner class BanViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        fun bind(ban: BanItem){
            val nameTv = itemView.findViewById<TextView>(R.id.name_tv)

            nameTv.text = ban.name

            itemView.setOnClickListener {
                // adapterPosition is read at click time, so the item passed on matches the row's
                // current place in filteredItems. A row being removed has none.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                itemSelectedListener?.onItemClick(itemView, filteredItems[adapterPosition], adapterPosition)
            }
        }
    }

    /**
     * The same index is used in both lists, so it points at the same place only while they hold
     * the same items, as when no filter is applied.
     */
    fun insertItem(item: BanItem, index: Int){
        allItems.add(index, item)
        filteredItems.add(index, item)
        notifyItemInserted(index)
    }
}
