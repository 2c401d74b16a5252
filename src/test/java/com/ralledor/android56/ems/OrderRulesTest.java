/*
 * Checks the rules the order entry screens apply before and while saving, driving them through the
 * OrderUi helpers after a fresh TestEnv start and login. Fee fields feed a running total and a
 * collection fee with a floor; the field views clamp, preset and set keyboards from their
 * attributes; a save with missing data is refused with one message at a time; a repeated order
 * number is refused by the server. The database of the test server is queried at the end to prove
 * that refused saves stored nothing.
 */
package com.ralledor.android56.ems;

import static com.ralledor.android56.ems.OrderUi.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.text.InputType;
import android.widget.EditText;

import com.ralledor.android56.R;
import com.ralledor.android56.TestEnv;
import com.ralledor.android56.component.ClearEditText;
import com.ralledor.android56.component.CustomLabelCombo;
import com.ralledor.android56.component.CustomLabelEditView;

/** The rules the order screens rest on: fee sums and agent fee, required fields, duplicate numbers, the field views. */
@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest extends TestEnv.Settled {

	@Before
	public void setUp() {
		TestEnv.start();
		TestEnv.login("zhangsan", "123456");
	}


	/**
	 * Only the latest toast is compared, so each call checks the first rule the save trips on, not
	 * every rule that fails.
	 */
	void saveSays(Activity a, String message) {
		click(a, R.id.tv_order_new_save);
		assertEquals(message, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feeSumsFollowTheFieldsAndAgentFeeHasAMinimum() {
		// the login's agent_rate 5 (per mille) and agent_min_amt 2.00
		LtlOrderActivity a = open(LtlOrderActivity.class, 2);
		type(a, R.id.cet_fee_freight, "50");
		// The total follows the freight as soon as it is typed; with only freight, total equals
		// freight.
		assertEquals("50.0", text(a, R.id.cet_order_total_amt_yongtuo));
		type(a, R.id.cet_collect_payment, "100");
		// 100 at 5 per mille is 0.5, which is below the 2.00 minimum, so the fee is raised to 2.0;
		// the total becomes 50 + 2 = 52.0, so the collected payment itself is not part of the
		// total.
		assertEquals("2.0", text(a, R.id.cet_collect_poundage));
		assertEquals("52.0", text(a, R.id.cet_order_total_amt_yongtuo));
		type(a, R.id.cet_collect_payment, "1000");
		// 1000 at 5 per mille is 5.0, which is above the minimum, so the rate applies as it
		// stands.
		assertEquals("5.0", text(a, R.id.cet_collect_poundage));
		type(a, R.id.cet_fee_freight, "80");
		type(a, R.id.cet_support_value, "2000");
		type(a, R.id.cet_fee_other, "4.5");
		assertEquals("6.0", text(a, R.id.cet_fee_insurance));
		// 80 freight + 5.0 collection fee + 6.0 insurance from the 2000 support value + 4.5 other
		// = 95.5.
		assertEquals("95.5", text(a, R.id.cet_order_total_amt_yongtuo));
		// a delivery fee ticks door delivery
		type(a, R.id.cet_fee_send_cargo, "8");
		assertEquals("103.5", text(a, R.id.cet_order_total_amt_yongtuo));
		assertTrue(((com.ralledor.android56.component.CustomSimpleCheckbox) a.findViewById(R.id.csc_send_door)).getSelectedValue());
		// a fee begun with its decimal point
		type(a, R.id.cet_fee_take_cargo, ".");
		// A lone "." must count as zero instead of breaking the sum, so the total stays at 103.5.
		assertEquals("103.5", text(a, R.id.cet_order_total_amt_yongtuo));
		type(a, R.id.cet_fee_take_cargo, ".5");
		// ".5" is read as 0.5, so 103.5 + 0.5 = 104.0.
		assertEquals("104.0", text(a, R.id.cet_order_total_amt_yongtuo));
	}

	/** The field views alone: a decimal field's bound, a combo's preset value, a text flag's keyboard. */
	@Test
	public void decimalBoundPresetComboValueAndTextFlag() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// A bare Activity hosts the views, so only the views' own attribute handling is under
		// test.
		ClearEditText fee = new ClearEditText(a, Robolectric.buildAttributeSet().addAttribute(R.attr.maxValue, "100").build());
		fee.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		fee.setText("150.5");
		// Losing focus is what clamps the value: 150.5 is above maxValue 100, so the field is
		// reset to 100.
		fee.onFocusChange(fee, false);
		assertEquals("100", fee.getText().toString());

		String[] names = a.getResources().getStringArray(R.array.balance_mode), values = a.getResources().getStringArray(R.array.balance_mode_value);
		CustomLabelCombo combo = new CustomLabelCombo(a, Robolectric.buildAttributeSet().addAttribute(R.attr.defaultValue, values[1]).build());
		// The default value is given before the items exist, so it must still pick index 1 once
		// setItemData arrives.
		combo.setItemData(names, values);
		assertEquals(values[1], combo.getValue());
		assertEquals(names[1], combo.getDisplayText());

		CustomLabelEditView note = new CustomLabelEditView(a, Robolectric.buildAttributeSet().addAttribute(R.attr.inputType, "textMultiLine").build());
		EditText main = (EditText) note.findViewById(R.id.ed_order_no);
		// The attribute text "textMultiLine" must map to the text class plus the multi-line flag
		// on the inner EditText.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, main.getInputType());
	}

	@Test
	public void requiredFieldsGiveTheScreensMessages() throws Exception {
		LtlOrderActivity ltl = open(LtlOrderActivity.class, 2);
		// The messages come in the order the screen checks its fields, so each fix below moves on
		// to the next rule.
		saveSays(ltl, "请选择目的城市。");
		clickIcon(ltl.findViewById(R.id.cle_dest_station));
		downloadAndPick("福田车公庙站");
		saveSays(ltl, "请填写货物名称。");
		type(ltl, R.id.cet_cargo_name, "家具");
		type(ltl, R.id.cet_cargo_number, "1");
		type(ltl, R.id.cet_fee_freight, "0");
		// A freight of 0 is refused: the rule needs more than 0, not just a non-empty field.
		saveSays(ltl, "请填写运费(大于0)。");
		type(ltl, R.id.cet_fee_freight, "10");
		saveSays(ltl, "请填写发货人信息。");

		QuickOrderEntryActivity quick = open(QuickOrderEntryActivity.class, 3);
		saveSays(quick, "请选择目的站点。");
		clickIcon(quick.findViewById(R.id.cle_dest_station));
		downloadAndPick("福田车公庙站");
		saveSays(quick, "请填写收货人名称。");

		EmsOrderActivity ems = open(EmsOrderActivity.class, 1);
		type(ems, R.id.cle_delivery_orderno, "EMS0009");
		saveSays(ems, "请填写货物名称。");
		type(ems, R.id.cet_cargo_name, "书");
		type(ems, R.id.cet_cargo_number, "1");
		saveSays(ems, "请填写运费(大于0)。");
		// None of the refused saves may leave a row behind, for either cargo name.
		assertEquals(0, TestEnv.server.db.list("SELECT id FROM lms_order WHERE cargo_name IN ('家具', '书')").length());
	}

	@Test
	public void duplicateOrderNumberIsRefused() throws Exception {
		EmsOrderActivity a = open(EmsOrderActivity.class, 1);
		// The same number is entered twice, each time after pressing the new-order button; the
		// first save succeeds and the second is refused.
		for (int i = 0; i < 2; i++) {
			click(a, R.id.tv_order_new_add);
			type(a, R.id.cle_delivery_orderno, "EMS0007");
			type(a, R.id.cet_cargo_name, "书");
			type(a, R.id.cet_cargo_number, "1");
			type(a, R.id.cet_fee_freight, "8");
			click(a, R.id.tv_order_new_save);
			waitToast(i == 0 ? "订单提交成功！" : "运单号码重复！请换一个运单号码。");
		}
		// Exactly one row with that number proves the second save never reached the table.
		assertEquals(1, TestEnv.server.db.list("SELECT id FROM lms_order WHERE order_no = 'EMS0007'").length());
	}
}
