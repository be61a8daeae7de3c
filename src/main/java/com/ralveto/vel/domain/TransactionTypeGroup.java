/*
 * Top-level grouping of transaction types, each carrying the label that its toString returns for
 * display.
 */
package com.ralveto.vel.domain;

public enum TransactionTypeGroup
{
    Income("Income"), Vehicle("Vehicle Expense"), Business("Business Expense"), Transfer("Transfer");

    private final String displyName;

    private TransactionTypeGroup(String displyName)
    {
        this.displyName = displyName;
    }

    @Override
    public String toString()
    {
        return displyName;
    }
}
