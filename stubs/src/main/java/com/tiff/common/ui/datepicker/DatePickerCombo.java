/* Stand-in of the host application's date picker, not the real host: a text field that shows and
 * reads the date in the given format. */
package com.tiff.common.ui.datepicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class DatePickerCombo extends Composite {
	private final Text text;
	private DateFormat format = DateFormat.getDateInstance();
	private Date date = new Date();

	public DatePickerCombo(Composite parent, int style){
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		text = new Text(this, style);
	}

	public void setFormat(DateFormat format){
		this.format = format;
	}

	public void setDate(Date date){
		this.date = date;
		text.setText(format.format(date));
	}

	/** The date typed in the format, else the one set last. */
	public Date getDate(){
		try {
			return format.parse(text.getText());
		} catch (ParseException e) {
			return date;
		}
	}
}
