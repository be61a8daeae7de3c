/*
 * Stores the categories a transaction can be filed under, each keyed by a short code and tagged
 * with a TransactionTypeGroup. Every static lookup goes through queryByCode, which returns the
 * shared EMPTY placeholder rather than null when a code is blank or not stored. addSystemTypes
 * seeds the table from the fixed list in getSystemTypeData and inserts only codes that queryByCode
 * cannot yet find. getActualExpenseTypes builds its list once per process from whatever the table
 * holds at that moment, so the table needs to be seeded before the first call.
 */
package com.ralveto.vel.domain;

import android.content.Context;

import com.ralveto.appshared.activeandroid.ActiveRecordBase;
import com.ralveto.appshared.activeandroid.annotation.Column;
import com.ralveto.appshared.activeandroid.annotation.Table;
import com.ralveto.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

@Table(name = "TransactionType")
public class TransactionType extends ActiveRecordBase<TransactionType>
{
    /**
     * Shared placeholder returned for blank or unknown codes; addSystemTypes tests for it with ==,
     * so callers must not replace it with a copy.
     */
    private static final TransactionType EMPTY = new TransactionType();

    /**
     * These codes are the lookup keys used by the getters below, by the seed data and by the fixed
     * expense list in getActualExpenseTypes.
     */
    public static final String CODE_GAS          = "Gas";
    public static final String CODE_OIL          = "Oil";
    public static final String CODE_TIRES        = "Tires";
    public static final String CODE_REPAIRS      = "Repairs";
    public static final String CODE_INSURANCE    = "Insurance";
    public static final String CODE_REGISTRATION = "Registration";
    public static final String CODE_GARAGE       = "Garage";
    public static final String CODE_LEASE        = "Lease";
    public static final String CODE_OTHER        = "Other";

    /** (String) Code for UI */
    public static final String CODE_FIELD_NAME            = "code";

    /** (String) Name for UI */
    public static final String NAME_FIELD_NAME            = "name";

    /** (boolean) Defines whether the type can have extra 'subcategory' detail assigned. */
    public static final String ALLOWS_SUBCATEGORY_FIELD_NAME = "allowsSubcategory";

    /** (int) Determines order of display in UI */
    public static final String DISPLAY_ORDER_FIELD_NAME   = "displayOrder";

    /** (TransactionTypeGroup) Primary-level type grouping */
    public static final String TYPE_GROUP_FIELD_NAME      = "typeGroup";

    /**
     * Actual vehicle expense types. Initialized in lazy manner by
     * {@link #getActualExpenseTypes(Context)}.
     */
    private static List<TransactionType> actualExpenseTypes;

    /**
     * EMPTY is built with the no-argument constructor, so its fields are filled here, giving an id
     * of 0 and empty code and name so that toString and getShortName return empty strings instead
     * of null.
     */
    static
    {
        EMPTY.serverId = 0L;
        EMPTY.name = "";
        EMPTY.code = "";
    }

    /**
     * The lookup key: queryByCode matches this column exactly, and addSystemTypes relies on it to
     * decide whether a seed row already exists.
     */
    @Column(name = CODE_FIELD_NAME)
    public String code;

    @Column(name = NAME_FIELD_NAME)
    public String name;


    /**
     * In the seed data only the "Other" and "OtherBiz" codes set this to true.
     */
    @Column(name = ALLOWS_SUBCATEGORY_FIELD_NAME)
    public boolean allowsSubcategory;

    /**
     * The seed data numbers Income 0 and the vehicle types 1 to 11; every other seeded type uses
     * 0.
     */
    @Column(name = DISPLAY_ORDER_FIELD_NAME)
    public int displayOrder;

    /**
     * Drives isVehicleExpense and isIncome; EMPTY leaves it null, so both return false for the
     * placeholder.
     */
    @Column(name = TYPE_GROUP_FIELD_NAME)
    public TransactionTypeGroup typeGroup;

    /**
     * Null or empty codes return EMPTY without touching the database; otherwise the code is
     * SQL-escaped and quoted into a where clause, for example "Gas" becomes code = 'Gas'. A
     * missing row also yields EMPTY, so the result is never null.
     */
    public static TransactionType queryByCode(Context ctx, String code)
    {
        if (StringUtils.isEmpty(code))
            return EMPTY;

        final TransactionType transactionType = querySingle(ctx, TransactionType.class, null, String.format("%s = '%s'",
                CODE_FIELD_NAME, StringUtils.escapeSql(code)));

        return transactionType == null ? EMPTY : transactionType;
    }

    public static TransactionType getIncome(Context ctx)
    {
        // The literal matches the Income code used in getSystemTypeData, which has no CODE_
        // constant.
        return queryByCode(ctx, "Income");
    }

    /**
     * Each of these getters is a one-line wrapper over queryByCode and returns EMPTY until
     * addSystemTypes has stored the row.
     */
    public static TransactionType getGas(Context ctx)
    {
        return queryByCode(ctx, CODE_GAS);
    }

    public static TransactionType getOil(Context ctx)
    {
        return queryByCode(ctx, CODE_OIL);
    }

    public static TransactionType getTires(Context ctx)
    {
        return queryByCode(ctx, CODE_TIRES);
    }

    public static TransactionType getRepairs(Context ctx)
    {
        return queryByCode(ctx, CODE_REPAIRS);
    }

    public static TransactionType getInsurance(Context ctx)
    {
        return queryByCode(ctx, CODE_INSURANCE);
    }

    public static TransactionType getRegistration(Context ctx)
    {
        return queryByCode(ctx, CODE_REGISTRATION);
    }

    public static TransactionType getGarage(Context ctx)
    {
        return queryByCode(ctx, CODE_GARAGE);
    }

    public static TransactionType getLease(Context ctx)
    {
        return queryByCode(ctx, CODE_LEASE);
    }

    public static TransactionType getOther(Context ctx)
    {
        return queryByCode(ctx, CODE_OTHER);
    }

    /**
     * Taxes and Interest are seeded as vehicle types but are not in the list built by
     * getActualExpenseTypes.
     */
    public static TransactionType getTaxes(Context context)
    {
        return queryByCode(context, "Taxes");
    }

    public static TransactionType getInterest(Context context)
    {
        return queryByCode(context, "Interest");
    }

    /**
     * Used for EMPTY, which is created in a static field before any Context is available.
     */
    public TransactionType()
    {
    }

    public TransactionType(Context ctx)
    {
        super(ctx);
    }

    /**
     * Used by getSystemTypeData to build unsaved seed rows; nothing is written until
     * addSystemTypes saves them.
     */
    private TransactionType(Context ctx, String code, String name, boolean allowsSubcategory, int displayOrder,
            TransactionTypeGroup typeGroup)
    {
        this(ctx);

        this.code = code;
        this.name = name;
        this.allowsSubcategory = allowsSubcategory;
        this.displayOrder = displayOrder;
        this.typeGroup = typeGroup;
    }

    /**
     * Locks on the class so concurrent first calls build the list only once; later calls return
     * the same list object whatever Context is passed, so it keeps the nine codes in the order
     * below as they were found at the first call.
     */
    public static List<TransactionType> getActualExpenseTypes(Context ctx)
    {
        synchronized (TransactionType.class)
        {
            if (actualExpenseTypes == null)
            {
                actualExpenseTypes = new ArrayList<TransactionType>();

                final String[] actualExpenses = new String[]{CODE_GAS, CODE_OIL, CODE_TIRES, CODE_REPAIRS,
                        CODE_INSURANCE, CODE_REGISTRATION, CODE_GARAGE, CODE_LEASE, CODE_OTHER};
                for (String actualExpense : actualExpenses)
                {
                    TransactionType type = queryByCode(ctx, actualExpense);
                    if (type != null)
                        actualExpenseTypes.add(type);
                }
            }

            return actualExpenseTypes;
        }
    }

    /**
     * Builds fresh unsaved instances on every call; the group is given per entry, not by position,
     * so transfer and income entries are interleaved with business ones.
     */
    private static List<TransactionType> getSystemTypeData(Context context)
    {
        final List<TransactionType> types = new ArrayList<TransactionType>();
        types.add(new TransactionType(context, "Income", "Income", false, 0, TransactionTypeGroup.Income));
        types.add(new TransactionType(context, CODE_GAS, "Vehicle - Gasoline/diesel/petrol", false, 1,
                TransactionTypeGroup.Vehicle));
        types.add(new TransactionType(context, CODE_OIL, "Vehicle - Oil", false, 2, TransactionTypeGroup.Vehicle));
        types.add(new TransactionType(context, CODE_TIRES, "Vehicle - Tires", false, 3, TransactionTypeGroup.Vehicle));
        types.add(new TransactionType(context, CODE_REPAIRS, "Vehicle - Repairs and maintenance", false, 4,
                TransactionTypeGroup.Vehicle));
        types.add(new TransactionType(context, CODE_INSURANCE, "Vehicle - Vehicle insurance", false, 5,
                TransactionTypeGroup.Vehicle));
        types.add(new TransactionType(context, CODE_REGISTRATION, "Vehicle - Registration/license fees", false, 6,
                TransactionTypeGroup.Vehicle));
        types.add(new TransactionType(context, CODE_GARAGE, "Vehicle - Garage rent", false, 7, TransactionTypeGroup.Vehicle));
        types.add(new TransactionType(context, CODE_LEASE, "Vehicle - Lease/rental fees", false, 8, TransactionTypeGroup.Vehicle));
        types.add(new TransactionType(context, "Taxes", "Vehicle - Property taxes", false, 9, TransactionTypeGroup.Vehicle));
        types.add(new TransactionType(context, "Interest", "Vehicle - Interest on vehicle", false, 10, TransactionTypeGroup.Vehicle));
        types.add(new TransactionType(context, CODE_OTHER, "Vehicle - Other expenses", true, 11, TransactionTypeGroup.Vehicle));

        // From here on every entry uses display order 0, so only the Income and vehicle rows above
        // carry a distinct order.
        types.add(new TransactionType(context, "Advertising", "Advertising", false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "BusinessHome", "Business use of your home", false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "Commissions", "Commissions and fees", false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "Contractors", "Contract labor", false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "CostOfGoods", "Cost of goods sold", false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "Depletion", "Depletion", false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "Depreciation", "Depreciation", false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "EmpBenefit", "Employee benefit programs", false, 0,
                TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "Gifts", "Gifts", false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "InsuranceBiz", "Insurance (other than health)", false, 0,
                TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "InterestMort", "Interest - Mortgage (paid to banks, etc.)", false, 0,
                TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "InterestOther", "Interest - Other", false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "LegalProf", "Legal and professional services", false, 0,
                TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "Meals", "Meals and entertainment", false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "Office", "Office expense", false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "Pension", "Pension and profit-sharing plans", false, 0,
                TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "RentEquipment", "Rent or lease - Vehicles, machinery, and equipment",
                false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "RentOther", "Rent or lease - Other business property", false, 0,
                TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "RepairsBiz", "Repairs and maintenance", false, 0,
                TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "Supplies", "Supplies", false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "TaxesLicenses", "Taxes and licenses", false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "Transportation", "Travel - Transportation", false, 0,
                TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "TravelBaggage", "Travel - Baggage and shipping", false, 0,
                TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "TravelLodging", "Travel - Lodging", false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "TravelMisc", "Travel - Misc", false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "Utilities", "Utilities", false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "Wages", "Wages", false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "OtherBiz", "Other business expenses", true, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "Assets", "Assets", false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "BankFees", "Bank fees", false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "Dues", "Dues / subscriptions", false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "Loan", "Business loan", false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "BankTransfer", "Bank transfer", false, 0, TransactionTypeGroup.Transfer));
        types.add(new TransactionType(context, "Software", "Computer software", false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "Hardware", "Computer hardware", false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "CreditCard", "Credit card payment", false, 0, TransactionTypeGroup.Transfer));
        types.add(new TransactionType(context, "Returns", "Customer returns", false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "Training", "Training / education", false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "Equipment", "Equipment / materials", false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "Internet", "Computer internet services", false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "Phone", "Telephone", false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "Shipping", "Shipping / delivery", false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "Uniforms", "Uniforms", false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "VendorFees", "Vendor fees", false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "InvestWithdraw", "Owner investment / drawings", false, 0, TransactionTypeGroup.Transfer));
        types.add(new TransactionType(context, "Equity", "Owner equity", false, 0, TransactionTypeGroup.Transfer));
        types.add(new TransactionType(context, "OtherNonBiz", "Other non-business", false, 0, TransactionTypeGroup.Transfer));
        types.add(new TransactionType(context, "Sales", "Product sales", false, 0, TransactionTypeGroup.Income));
        types.add(new TransactionType(context, "Services", "Services provided", false, 0, TransactionTypeGroup.Income));
        types.add(new TransactionType(context, "Reimburse", "Reimbursed expenses received", false, 0, TransactionTypeGroup.Income));
        types.add(new TransactionType(context, "Dividend", "Interest and dividend income", false, 0, TransactionTypeGroup.Income));
        types.add(new TransactionType(context, "PayrollTaxes", "Payroll taxes", false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "Donations", "Charitable donations", false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "Health", "Health insurance", false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "Accounting", "Accounting / tax preparation", false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "Startup", "Statup costs", false, 0, TransactionTypeGroup.Business));
        types.add(new TransactionType(context, "Collection", "Credit and collection fees", false, 0, TransactionTypeGroup.Business));
        return types;
    }

    /**
     * Runs one query per seed entry and saves only codes not yet stored, so repeated calls insert
     * nothing new; existing rows are left as they are, so a changed name or group in the seed list
     * does not reach a row already saved.
     */
    public static void addSystemTypes(Context ctx)
    {
        for (TransactionType type : getSystemTypeData(ctx))
        {
            // Identity comparison works because queryByCode returns the EMPTY instance itself for
            // a missing code.
            if (EMPTY == queryByCode(ctx, type.code))
                type.saveWithoutSync();
        }
    }

    @Override
    public String toString()
    {
        // EMPTY has an empty name, so the placeholder renders as an empty string.
        return name;
    }

    @JsonIgnore
    public String getShortName()
    {
        // Only the Gas code gets a different label; every other type shows its code, for example
        // "Tires".
        return CODE_GAS.equals(this.code) ? "Fuel" : this.code;
    }

    @Override
    public boolean isGoodToSync()
    {
        return true;
    }

    @JsonIgnore
    public boolean isVehicleExpense()
    {
        // True only for types in the Vehicle group; a null group, as on EMPTY, gives false.
        return this.typeGroup == TransactionTypeGroup.Vehicle;
    }

    @JsonIgnore
    public boolean isIncome()
    {
        return this.typeGroup == TransactionTypeGroup.Income;
    }
}
