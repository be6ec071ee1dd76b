package com.valtabex.android.common.utils

import java.math.BigDecimal

object Arith {
	//提供精确的加法运算
	/****
	 * @param value1 被加数
	 * @param value2 加数
	 *
	 * @return 两个参数的和
	 */
	fun add(value1: Double, value2: Double): Double {
		// BigDecimal(Double) keeps the exact binary value, so 1.005 enters as 1.00499... and
		// rounds to 1.00. NaN or infinity throws NumberFormatException.
		val b1 = BigDecimal(value1)
		val b2 = BigDecimal(value2)
		return b1.add(b2).setScale(2, BigDecimal.ROUND_HALF_UP).toDouble()
	}

	//提供精确的减法运算
	/*
     *@param double value1 被减数
     *@param double value2 减数
     *@return double 两个参数的差
     */
	fun sub(value1: Double, value2: Double): Double {

		val b1 = BigDecimal(value1)
		val b2 = BigDecimal(value2)
		return b1.subtract(b2).setScale(2, BigDecimal.ROUND_HALF_UP).toDouble()
	}


	//提供精确的乘法运算
	/*
    *@param double value1 被乘数
    *@param double value2 乘数
    *@return double 两个参数的积
    */
	fun mul(value1: Double, value2: Int): Double = mul(value1, value2.toDouble())

	fun mul(value1: Double, value2: Double): Double {
		var b1 = BigDecimal(value1)
		var b2 = BigDecimal(value2)
		return b1.multiply(b2).setScale(2, BigDecimal.ROUND_HALF_UP).toDouble()
	}

	//提供精确的除法运算
	/*
    *@param double value1 被除数
    *@param double value2 除数
    *@param int scale 小数位数
    *@return double 两 个参数的商
     */
	fun div(value1: Double, value2: Double, scale: Int): Double {
		// A negative scale is refused before dividing. A zero divisor still throws
		// ArithmeticException from divide.
		if (scale < 0) {
			throw (IllegalAccessException("精确度不能小于0"))
		}
		val b1 = BigDecimal(value1)
		val b2 = BigDecimal(value2)
		// The quotient keeps scale places, rounded half-up, so div(10.0, 3.0, 2) gives 3.33.
		return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).toDouble()
	}

	/*
    *@param double value 输入要格式化的数
     */
	fun scale2(value: Double): String {
		val b = BigDecimal(value)
		var str = b.setScale(2, BigDecimal.ROUND_HALF_UP).toString()
		val parts = str.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
		if (parts.isNotEmpty() && "00" == parts[1]) {
			str = parts[0]
		}
		return str
	}


}
