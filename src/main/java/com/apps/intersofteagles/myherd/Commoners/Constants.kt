/*
 * Maps each v2 list download to a server path under one appspot host. Nothing is stored: every
 * property is a getter, and host itself is computed from MainActivity.URL inside each of them.
 */
package com.apps.intersofteagles.myherd.Commoners

import com.apps.intersofteagles.myherd.Activity.MainActivity

/**
 * The list downloads of the v2 screens. Each URL is built when read, so a changed MainActivity.URL
 * takes effect at once.
 */
object Constants {
    private val host get() = "https://www.${MainActivity.URL}.appspot.com"

    val MILKRECORDS_DOWNLOAD get() = "$host/android_milk_production"
    val MILKSALES_DOWNLOAD get() = "$host/android_milk_sales"
    /**
     * Several names lead to one path. Milk consumption goes to milk sales, store orders to orders,
     * and the five breeding-related names to android_breeding. PM goes to health, and the weight
     * target to weight recording.
     */
    val MILKCONSUMPTION_DOWNLOAD get() = "$host/android_milk_sales"
    val MILKPAYMENTS_DOWNLOAD get() = "$host/android_milk_payments"
    val CLIENTSDOWNLOAD get() = "$host/android_clients"
    val STOCKDOWNLOAD get() = "$host/android_dairy_feeds_catalog"
    val STOCK_STORESDOWNLOAD get() = "$host/android_farm_store"
    val CONSUMPTIONDOWNLOAD get() = "$host/android_farmers_daily_feeding"
    val CONSUMPTION_STOREDOWNLOAD get() = "$host/android_farm_store_consumption"
    val ORDERSDOWNLOAD get() = "$host/android_farmers_feeds_purchases"
    val ORDERS_STOREDOWNLOAD get() = "$host/android_farmers_feeds_purchases"
    val BREEDINGDOWNLOAD get() = "$host/android_breeding"
    val CALVEDDOWNLOAD get() = "$host/android_breeding"
    val PDDDOWNLOAD get() = "$host/android_breeding"
    val SEMENDOWNLOAD get() = "$host/android_breeding"
    val ABORTIONDDOWNLOAD get() = "$host/android_breeding"
    val DRYINGDOWNLOAD get() = "$host/android_cow_drying"
    val HEALTH_DOWNLOAD get() = "$host/android_cow_health"
    val PM_DOWNLOAD get() = "$host/android_cow_health"
    val WRECORDING_DOWNLOAD get() = "$host/android_weight_recording"
    val WTARGET_DOWNLOAD get() = "$host/android_weight_recording"
    val CFEEDING_DOWNLOAD get() = "$host/android_calf_feeding"
    val EXPENSES_DOWNLOAD get() = "$host/android_expenses"
    val STAFF_DOWNLOAD get() = "$host/android_staff"
    val ADVANCES_DOWNLOAD get() = "$host/android_employee_advances"
    val OINCOME_DOWNLOAD get() = "$host/android_other_income"
    val CALENDAR_DOWNLOAD get() = "$host/android_farm_calendar"

    val months: Array<String> get() = C.months
}
