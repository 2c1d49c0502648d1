/*
 * Binds a list of billing SkuDetails to product cards in a RecyclerView. Each row shows the
 * product title and description. Its button shows either the "bought" string or the price,
 * depending on whether BillingHelper reports the sku as unlocked. A click on the button or on the
 * card calls the supplied callback with that row's SkuDetails.
 */
package host.stjin.cometin.store

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.SkuDetails
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import host.stjin.cometin.R

class ProductsAdapter(private val context: Context, private val list: List<SkuDetails>, private val onProductClicked: (SkuDetails) -> Unit) :
    RecyclerView.Adapter<ProductsAdapter.ViewHolder>() {
    /**
     * One BillingHelper per adapter, created with the adapter's context and queried on every bind.
     */
    private val billingHelper = BillingHelper(context)

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val sku_title: TextView = v.findViewById(R.id.store_iap_title)
        val sku_text: TextView = v.findViewById(R.id.store_iap_text)
        val sku_button: MaterialButton = v.findViewById(R.id.store_iap_button)
        val store_iap_card: MaterialCardView = v.findViewById(R.id.store_iap_card)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.product_item, parent, false)
        return ViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.sku_title.text = list[position].title
        holder.sku_text.text = list[position].description

        // The unlocked state is read at bind time, so a row shows the state from when it was last
        // bound.
        if (billingHelper.isSkuUnlocked(list[position].sku)) {
            holder.sku_button.text = context.getString(R.string.bought)
        } else {
            holder.sku_button.text = list[position].price
        }


        // Both listeners capture the position passed to this bind, so a click hands the callback
        // the item at that index of list.
        holder.sku_button.setOnClickListener { onProductClicked(list[position]) }
        holder.store_iap_card.setOnClickListener { onProductClicked(list[position]) }
    }
}
