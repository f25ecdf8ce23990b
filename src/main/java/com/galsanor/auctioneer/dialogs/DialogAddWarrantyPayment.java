/*
 * Lets the user type in a guarantee payment by hand and returns it to the
 * DialogChooseWarrantyPayment that opened this dialog. The constructor inflates the layout and
 * fills the day, month and year spinners from string-array resources. It chains the keyboard
 * action between the text fields and wires the two buttons. Add calls add(), which builds a date
 * string, validates the fields and parses the amount. Only when all checks pass does it build a
 * WarrantyPayment, hand it back to the caller and dismiss. Cancel closes without any callback.
 */
package com.galsanor.auctioneer.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.tools.WarrantyPayment;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class DialogAddWarrantyPayment extends Dialog implements TextView.OnEditorActionListener {
    TextView tvError;
    Button btnAdd, btnCancel;
    EditText etWarrantyPaymentAmount, etDocumentNumber, etPaymentPurpose;
    Spinner spDay, spMonth, spYear;
    ArrayList<String> days, months, years;

    DialogChooseWarrantyPayment mDialogChooseWarrantyPayment;


    public DialogAddWarrantyPayment(Context context, DialogChooseWarrantyPayment mDialogChooseWarrantyPayment) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_add_guarantee_payment);

        tvError = (TextView) findViewById(R.id.tvError);

        btnAdd = (Button) findViewById(R.id.btnAdd);
        btnCancel = (Button) findViewById(R.id.btnCancel);

        etWarrantyPaymentAmount = (EditText) findViewById(R.id.etWarrantyPaymentAmount);
        etDocumentNumber = (EditText) findViewById(R.id.etDocumentNumber);
        etPaymentPurpose = (EditText) findViewById(R.id.etPaymentPurpose);


        spDay = (Spinner) findViewById(R.id.spDay);
        spMonth = (Spinner) findViewById(R.id.spMonth);
        spYear = (Spinner) findViewById(R.id.spYear);

        // Each resource array is read twice: once to size the list and once to copy its items in.
        days = new ArrayList<>(getContext().getResources().getStringArray(R.array.days).length);
        Collections.addAll(days, getContext().getResources().getStringArray(R.array.days));
        months = new ArrayList<>(getContext().getResources().getStringArray(R.array.months).length);
        Collections.addAll(months, getContext().getResources().getStringArray(R.array.months));
        years = new ArrayList<>(getContext().getResources().getStringArray(R.array.years).length);
        Collections.addAll(years, getContext().getResources().getStringArray(R.array.years));


        // адаптеры для выбора даты платежа
        ArrayAdapter<String> dayAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, days);
        dayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_center);
        spDay.setAdapter(dayAdapter);

        ArrayAdapter<String> monthAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, months);
        monthAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_center);
        spMonth.setAdapter(monthAdapter);

        ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, years);
        yearAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_center);
        spYear.setAdapter(yearAdapter);

        this.mDialogChooseWarrantyPayment = mDialogChooseWarrantyPayment;

        etWarrantyPaymentAmount.setOnEditorActionListener(this);
        etDocumentNumber.setOnEditorActionListener(this);
        etPaymentPurpose.setOnEditorActionListener(this);


        // Dismissing here sends nothing back, so the calling dialog learns of no payment.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogAddWarrantyPayment.this.dismiss();
            }
        });
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                add();
            }
        });
    }

    private void add() {
        String amountString = etWarrantyPaymentAmount.getText().toString();
        String documentId = etDocumentNumber.getText().toString();
        String paymentPurpose = etPaymentPurpose.getText().toString();
        // Builds the date as day.month.year and pads the day and month below 10 with a zero. The
        // month comes from the selected position plus one, not from the item's text. Example: day
        // "5", month at position 2 and year "2023" give "05.03.2023". The day and year items must
        // be integer strings, or parseInt throws.
        String dateString = "" + (Integer.parseInt(spDay.getSelectedItem().toString()) < 10 ? "0" : "") + spDay.getSelectedItem().toString() + "." +
                (spMonth.getSelectedItemId() + 1 < 10 ? "0" : "") + (spMonth.getSelectedItemId() + 1) + "." + (Integer.parseInt(spYear.getSelectedItem().toString()) < 10 ? "0" : "") + spYear.getSelectedItem();
        ArrayList<String> errors = new ArrayList<>();
        BigDecimal amount = new BigDecimal(0);

        // The date string always holds two dots, so in practice only the three text fields decide
        // this branch.
        if (amountString.equals("") || dateString.equals("") || documentId.equals("") || paymentPurpose.equals(""))
            errors.add("заполните данные");
        else {
            // Locale.US is used, so the decimal separator is a dot; a decimal comma, as typed in
            // a comma locale, is read as that dot: "1,5" parses as 1.5.
            NumberFormat nf = NumberFormat.getInstance(Locale.US);
            try {
                // Parsing stops at the first character it cannot use, so "12abc" gives 12. Whole
                // numbers come back as a Long, so "100" becomes BigDecimal 100 with scale 0, while
                // "1,5" becomes the Double 1.5 and then BigDecimal 1.5.
                amount = new BigDecimal(nf.parse(amountString.replace(',', '.')).toString());
            } catch (ParseException e) {
                // An amount that is not a number is not added.
                errors.add("введите сумму");
            }
        }

        // The collected messages only choose this branch; the user always sees one fixed prompt,
        // and the dialog stays open for correction.
        if (errors.size() != 0) {
            tvError.setVisibility(View.VISIBLE);
            tvError.setText("Пожалуйста, заполните все поля");
        } else {
            // INVISIBLE rather than GONE, so the error line keeps its space and the layout does
            // not jump.
            tvError.setVisibility(View.INVISIBLE);

            WarrantyPayment mWarrantyPayment = new WarrantyPayment();
            mWarrantyPayment.setflPaymentId("-1");
            mWarrantyPayment.setflApplicationId("-1");
            mWarrantyPayment.setflGarPayId("|0");
            mWarrantyPayment.setflPaymentAmount(amount);
            mWarrantyPayment.setflPaymentNum(documentId);
            mWarrantyPayment.setflPurpose(paymentPurpose);
            mWarrantyPayment.setflPaymentDateStr(dateString);
            // The payment is marked selected before it is handed back.
            mWarrantyPayment.setSelected(true);

            // The callback runs before dismiss, so the calling dialog receives the payment while
            // this one is still showing.
            mDialogChooseWarrantyPayment.onAddWarrantyPaymentAdded(mWarrantyPayment);
            dismiss();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard action moves focus from the amount to the document number and then to the
        // purpose. The purpose field has no case, so its action gets only the default handling.
        switch (v.getId()) {
            case R.id.etWarrantyPaymentAmount:
                etWarrantyPaymentAmount.clearFocus();
                etDocumentNumber.requestFocus();
                etDocumentNumber.setCursorVisible(true);
                break;
            case R.id.etDocumentNumber:
                etDocumentNumber.clearFocus();
                etPaymentPurpose.requestFocus();
                etPaymentPurpose.setCursorVisible(true);
                break;
        }

        // Returning false leaves the event unconsumed, so the system's default handling of the
        // action still runs after the focus change.
        return false;
    }
}
