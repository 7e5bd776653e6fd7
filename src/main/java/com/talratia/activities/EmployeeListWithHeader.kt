/*
 * Wraps a customer list read-only and puts one extra entry in front, an empty customer from the
 * factory, which the employee screen shows as its header row.
 */
package com.talratia.activities

import app.booking.Customer
import java.util.AbstractList

class EmployeeListWithHeader(private val list: List<Customer>) : AbstractList<Customer>() {

    /**
     * Computed once at construction, so an empty list still gives size 1, and index i > 0 reads
     * list[i - 1].
     */
    override val size: Int = list.size + 1

    override fun contains(element: Customer): Boolean {
        return super.contains(element)
    }

    override operator fun get(index: Int): Customer {
        return if (index == 0) Customer.factory.empty() else list[index - 1]
    }

    override fun indexOf(element: Customer): Int {
        return super.indexOf(element)
    }


    override fun lastIndexOf(element: Customer): Int {
        return super.lastIndexOf(element)
    }


    override fun remove(element: Customer): Boolean {
        return super.remove(element)
    }

}
