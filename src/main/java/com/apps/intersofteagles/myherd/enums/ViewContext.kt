/*
 * Declares thirty-seven constants whose overridden toString returns a display label. Constants
 * with an explicit branch get a spaced or renamed title, and every other constant prints its
 * declared name.
 */
package com.apps.intersofteagles.myherd.enums

enum class ViewContext {
    ActiveCows,
    SoldCows,
    DeadCows,
    MilkSales,
    MilkConsumption ,
    MilkRecords,
    MilkPayment,
    Client,
    Stock,
    Consumption,
    Order,
    FProgrram,
    StockStores,
    ConsumptionStores,
    OrderStores,
    Treatment,
    Disease,
    Vaccination,
    Deworm,
    Expenses,
    Breeding,
    Calved,
    Abortion,
    PD,
    Skipped,
    Drying,
    Semen,
    Repeat,
    WeightRecording,
    WeightTarget,
    PostMortem,
    CalfFeeding,
    CalfFeedingMilk,
    Staff,
    Advances,
    OtherIncome,
    /**
     * The semicolon after the last constant is required because the enum body goes on to declare a
     * member function.
     */
    Calendar;

    override fun toString(): String {
        // Constants with no branch here, such as Breeding or StockStores, fall to else, and Enum's
        // toString returns their name unchanged, so StockStores prints "StockStores".
        return when(this){
            ActiveCows -> "My Cows"
            SoldCows -> "Sold Cows"
            DeadCows -> "Dead Cows"
            MilkRecords -> "Milk Records"
            MilkSales -> "Milk Sales"
            MilkConsumption -> "Milk Consumption"
            MilkPayment -> "Milk Payment"
            Client -> "Client"
            Stock -> "Inventory"
            Staff -> "Employees"
            Advances -> "Employee Advances"
            Consumption -> "Dairy Feeding"
            Order -> "Purchases"
            FProgrram -> "Feeding Program"
            Treatment -> "Treatment"
            Disease -> "Disease"
            Vaccination -> "Vaccination"
            Deworm -> "Deworm"
            Expenses -> "Expenses"
            PD -> "Pregnancy Diagnosis"
            WeightRecording -> "Weight Recording"
            WeightTarget -> "Weight Target"
            PostMortem -> "Post Mortem"
            // Labels may differ from the name entirely: CalfFeeding prints "Milk Feeding" and
            // CalfFeedingMilk prints "Other Feeds".
            CalfFeeding -> "Milk Feeding"
            Calendar -> "My Calendar"
            CalfFeedingMilk -> "Other Feeds"
            OtherIncome -> "Other Income"
            else -> super.toString()
        }
    }
}
