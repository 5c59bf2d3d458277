/*
 * Shows repay orders in a RecyclerView. submitList replaces the whole list. getItemViewType picks
 * one of two row layouts for each position, onCreateViewHolder inflates that layout, and
 * onBindViewHolder fills it in. Taps on the repay button go to the onRepayClick callback passed to
 * the constructor, so the adapter never acts on an order itself.
 */
package com.xd.sdk.payment.global.ui.repay

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.xd.intl.common.utils.Res
import com.xd.intl.payment.R
import com.xd.sdk.payment.global.model.RepayOrderItem

/**
 * 补单订单列表：[RepayOrderItem.platform] == 1 的条目显示 iOS 提示文案 [VIEW_TYPE_IOS]，
 * 其余条目显示订单信息及补单操作 [VIEW_TYPE_ANDROID]。
 */
class RepayOrderAdapter(
    private val onRepayClick: (RepayOrderItem) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The adapter keeps its own list, so changes to the caller's list do not show until submitList
     * is called again.
     */
    private val data = mutableListOf<RepayOrderItem>()

    fun submitList(items: List<RepayOrderItem>) {
        data.clear()
        data.addAll(items)
        // Every row rebinds because the whole list is replaced at once. An empty list gives zero
        // rows.
        notifyDataSetChanged()
    }

    /**
     * Only platform 1 gets the iOS row; any other value, including 0, gets the order row.
     */
    override fun getItemViewType(position: Int): Int =
        if (data[position].platform == 1) VIEW_TYPE_IOS else VIEW_TYPE_ANDROID

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_IOS) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.xdg_pay_itemview_ios_refund_remind, parent, false)
            IOSRefundViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.xdg_pay_itemview_refund_product, parent, false)
            RefundViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = data[position]
        // Dispatch is on the holder class, which onCreateViewHolder chose from the view type, so
        // each branch matches its layout.
        when (holder) {
            is IOSRefundViewHolder -> holder.iosRemindTextView.text =
                Res.getStringValue(holder.itemView.context, "tds_refund_ios_pay_tip")
            is RefundViewHolder -> {
                // For example, tradeNo "A1" displays as "ID A1".
                holder.orderIdTextView.text = "ID ${item.tradeNo}"
                holder.priceTextView.text = item.price
                // Only supplyStatus 1 shows the repay button.
                if (item.supplyStatus == 1) {
                    holder.repayTextView.visibility = View.VISIBLE
                    holder.repayTextView.text =
                        Res.getStringValue(holder.itemView.context, "tds_refund_action")
                    // The listener captures this item, so rebinding a recycled holder replaces it
                    // with the new row's item.
                    holder.repayTextView.setOnClickListener { onRepayClick(item) }
                } else {
                    // Both visibility and listener are reset because holders are recycled, and a
                    // row last bound to a repayable order would otherwise keep a visible button
                    // that repays the old order.
                    holder.repayTextView.visibility = View.GONE
                    holder.repayTextView.setOnClickListener(null)
                }
            }
        }
    }

    override fun getItemCount(): Int = data.size

    private class IOSRefundViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iosRemindTextView: TextView = itemView.findViewById(R.id.iv_ios_refund_warning_tips)
    }

    private class RefundViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val orderIdTextView: TextView = itemView.findViewById(R.id.orderIdTextView)
        val priceTextView: TextView = itemView.findViewById(R.id.priceTextView)
        val repayTextView: TextView = itemView.findViewById(R.id.repayTextView)
    }

    companion object {
        /**
         * These values only need to differ from each other. getItemViewType and onCreateViewHolder
         * must agree on them.
         */
        private const val VIEW_TYPE_IOS = 2
        private const val VIEW_TYPE_ANDROID = 1
    }
}
