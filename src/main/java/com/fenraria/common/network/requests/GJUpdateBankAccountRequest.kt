/*
 * Updates bank details: account number, sort code and holder name each must pass their own
 * validator, and go out as bank_account, sort_code and holder_name.
 */
package com.fenraria.common.network.requests

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.utils.isValidBankAccount
import com.fenraria.common.utils.isValidBankHolderName
import com.fenraria.common.utils.isValidBankSortCode

class GJUpdateBankAccountRequest(val bankAccount: String, val sortCode: String, val holderName: String ) : GJRequest() {

    /**
     * All three checks must pass; one bad field rejects the whole request.
     */
    override fun isValid(): Boolean {
        return (
                bankAccount.isValidBankAccount() &&
                sortCode.isValidBankSortCode() &&
                holderName.isValidBankHolderName()
        )
    }

    override val toMap: GJMap get() {

        return super.toMap
            .add("bank_account",bankAccount)
            .add("sort_code",sortCode)
            .add("holder_name",holderName)

    }

}
