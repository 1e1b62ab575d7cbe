/*
 * Models one cart line as a mutable data class whose cost math, step counters and hand-written
 * equality all read the same twelve properties. Every property has a default, so an instance can
 * be built with no arguments and filled in later. increment and decrement change quantity in
 * place, and quantity feeds equals and hashCode, so an instance held in a hash set or used as a
 * map key must not be stepped while stored.
 */
package com.apps.intersofteagles.myherd.POJOs

data class CartItem(
        var item_id: String = "",
        var date: String = "",
        var quantity: Double = 0.0,
        var unit_price: Double = 0.0,
        var payment_mode: String? = "",
        var order_no: String? = "",
        var item_name: String? = "",
        var category: String? = "",
        var unit: String? = "",
        var status: String? = "",
        var vendor: String? = "",
        var organization_id: String? = ""
) {
        /**
         * Multiplies the two Doubles with no rounding, for example quantity 3.0 and unit_price 2.5
         * give 7.5.
         */
        fun total_cost(): Double = quantity * unit_price
        /**
         * Mutates this instance and returns the same object, not a copy, so calls can be chained.
         */
        fun increment(): CartItem {
                this.quantity += 1
                return this
        }

        /**
         * Nothing stops quantity from reaching zero or going negative, so callers must check it
         * themselves.
         */
        fun decrement(): CartItem {
                this.quantity -= 1
                return this
        }

        /**
         * Leaves out unit, status and vendor, and prints organization_id under the label
         * vendor_id.
         */
        override fun toString(): String {
                return "CartItem(item_id='$item_id', date='$date', quantity=$quantity, unit_price=$unit_price, payment_mode=$payment_mode, order_no=$order_no, item_name=$item_name, category=$category, vendor_id=$organization_id)"
        }

        override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is CartItem) return false

                if (item_id != other.item_id) return false
                if (date != other.date) return false
                // compareTo, unlike ==, treats NaN as equal to NaN and 0.0 as unlike -0.0, which
                // matches how Double.hashCode below treats those values.
                if (quantity.compareTo(other.quantity) != 0) return false
                if (unit_price.compareTo(other.unit_price) != 0) return false
                if (payment_mode != other.payment_mode) return false
                if (order_no != other.order_no) return false
                if (item_name != other.item_name) return false
                if (category != other.category) return false
                if (unit != other.unit) return false
                if (status != other.status) return false
                if (vendor != other.vendor) return false
                if (organization_id != other.organization_id) return false

                return true
        }

        override fun hashCode(): Int {
                var result = item_id.hashCode()
                result = 31 * result + date.hashCode()
                result = 31 * result + quantity.hashCode()
                result = 31 * result + unit_price.hashCode()
                result = 31 * result + (payment_mode?.hashCode() ?: 0)
                result = 31 * result + (order_no?.hashCode() ?: 0)
                result = 31 * result + (item_name?.hashCode() ?: 0)
                result = 31 * result + (category?.hashCode() ?: 0)
                result = 31 * result + (unit?.hashCode() ?: 0)
                result = 31 * result + (status?.hashCode() ?: 0)
                result = 31 * result + (vendor?.hashCode() ?: 0)
                result = 31 * result + (organization_id?.hashCode() ?: 0)
                return result
        }
}
