/*
 * Reads a payout method, either PayPal or a bank account, from a map and checks whether its fields
 * fit the chosen type. The constructor parses every field once. isValid sends the check to the
 * bank or PayPal test according to type, so at most one of them can pass. toMap writes the same
 * keys back. The nested Type enum maps raw server strings to values.
 */
package com.fenraria.common.models

import com.fenraria.common.R
import com.fenraria.common.models.common.GJModel
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.asSingleton
import com.fenraria.common.models.common.maps.getString
import com.fenraria.common.utils.isEmail
import com.fenraria.common.utils.isValidBankAccount
import com.fenraria.common.utils.isValidBankHolderName
import com.fenraria.common.utils.isValidBankSortCode

class PaymentDetails(map: GJMap) : GJModel(map) {
  /**
   * Null when the key is missing or holds any value not equal to a known rawValue string.
   */
  val type: Type? = Type.from(map[kType])
  /**
   * For PayPal this holds the email address, and for a bank account it holds the account number,
   * as the two checks below read it.
   */
  val name: String? = map.getString(kName)
  val sortCodeString = map.getString(kSortCode)
  val holderName = map.getString(kHolderName)

  private val isValidAsPaypalDetails: Boolean
    get() {
      if (type != Type.PayPal) return false
      return name.isEmail()
    }

  private val isValidAsBankDetails: Boolean
    get() {
      if (type != Type.BankAccount) return false
      if (!name.isValidBankAccount()) return false
      if (!sortCodeString.isValidBankSortCode()) return false
      if (!holderName.isValidBankHolderName()) return false
      return true
    }

  fun getSplitSortCode(): List<String>? {
    val sortCodeString = this.sortCodeString
    // Empty pieces are dropped, so "12-34-56" and "12--34-56" both give three parts, while
    // "123456" gives one part and the method returns null.
    val list = sortCodeString?.split(dashRegex)?.filter { it.isNotEmpty() }
    return if (list?.size == sortCodeParts) list
    else null
  }

  val isValid: Boolean
    get() = isValidAsBankDetails || isValidAsPaypalDetails

  enum class Type(val rawValue: String, val stringRes: Int) {
    PayPal("PAYPAL", R.string.paypal_account),
    BankAccount("BANK_ACCOUNT", R.string.bank_account);

    companion object {
      fun from(rawValue: Any?): Type? { return values().find { it.rawValue == rawValue } }
      /**
       * GB gets both types, and any other country or a null country gets only PayPal.
       */
      fun filterOutWhatIsNotAvailableFor(countryCode: GJCountryCode?): Collection<Type> {
        return if (countryCode == GJCountryCode.GB) values().toSet()
        else PayPal.asSingleton
      }
    }
  }

  override val toMap: GJMap get() =  super.toMap
    .add(kType, type?.rawValue)
    .add(kName, name)
    .add(kSortCode, sortCodeString)
    .add(kHolderName, holderName)

  companion object {
    private const val kType = "type"
    private const val kName = "name"
    private const val kSortCode = "sort_code"
    private const val kHolderName = "holder_name"
    const val sortCodeParts = 3
    const val sortCodePartsSize = 2
    const val accountNumberDigitsSize = 8
    private val dashRegex by lazy { "-".toRegex() }
    const val sharedPreferenceKey = "PaymentDetails"
  }
}
