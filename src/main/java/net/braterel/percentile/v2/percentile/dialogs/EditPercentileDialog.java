/*
 * Shows a resizable dialog for one growth measurement: date, weight, length and head
 * circumference, plus a BMI that is computed but never stored. When a percentile is passed in, its
 * values fill the fields and OK writes back into that same object. When none is passed, the fields
 * copy the weight, length and head values of lastPercentile, and OK writes into a new Percentile
 * for the patient selected in Elexis. The three number fields share the same typing filter, and
 * weight and length share one focus listener that refreshes the BMI.
 */
package net.braterel.percentile.v2.percentile.dialogs;

import ch.elexis.core.data.events.ElexisEventDispatcher;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import net.braterel.percentile.v2.percentile.Messages;
import net.braterel.percentile.v2.percentile.data.Percentile;
import net.braterel.percentile.v2.percentile.tools.Calculator;
import net.braterel.percentile.v2.percentile.tools.Format;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class EditPercentileDialog extends TitleAreaDialog {

    /**
     * The record being edited, or null for a new entry; this choice picks the prefill source, the
     * titles in create and the object that okPressed writes.
     */
    private final Percentile percentile;
    /**
     * Read only when percentile is null, and may itself be null, in which case the measurement
     * fields start empty.
     */
    private final Percentile lastPercentile;
    private Text txtLength;
    private Text txtWeight;
    private Text txtHead;
    private DateTime dtDate;

    public EditPercentileDialog(Shell parentShell, Percentile percentile, Percentile lastPercentile) {
        super(parentShell);

        this.percentile = percentile;
        this.lastPercentile = lastPercentile;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        // Sets the initial size only; the RESIZE style added in setShellStyle lets the user change
        // it.
        newShell.setSize(400, 400);
    }

    @Override
    protected void setShellStyle(int newShellStyle) {
        // Adds RESIZE to the style the base class chose instead of replacing it, so the default
        // dialog style bits are kept.
        super.setShellStyle(newShellStyle | SWT.RESIZE);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        // Three columns: label, input and unit; the date picker and the BMI field have no unit and
        // span the last two.
        composite.setLayout(new GridLayout(3, false));
        GridDataFactory.fillDefaults().grab(true, true).applyTo(composite);

        Label lblDate = new Label(composite, SWT.NONE);
        lblDate.setText(Messages.EditPercentileDialog_Datum);
        GridDataFactory
            .swtDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(lblDate);

        dtDate = new DateTime(composite, SWT.DATE);
        GridDataFactory
            .swtDefaults().align(SWT.LEFT, SWT.CENTER).span(2, 1).applyTo(dtDate);

        Label lblWeight = new Label(composite, SWT.NONE);
        lblWeight.setText(Messages.EditPercentileDialog_Gewicht);
        GridDataFactory
            .swtDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(lblWeight);

        txtWeight = new Text(composite, SWT.BORDER);
        GridDataFactory
            .fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).applyTo(txtWeight);

        Label lblWeightUnit = new Label(composite, SWT.NONE);
        lblWeightUnit.setText("kg");
        GridDataFactory
            .swtDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(lblWeightUnit);

        Label lblStandLen = new Label(composite, SWT.NONE);
        lblStandLen.setText(Messages.EditPercentileDialog_Laenge);
        GridDataFactory
            .swtDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(lblStandLen);

        txtLength = new Text(composite, SWT.BORDER);
        GridDataFactory
            .fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).applyTo(txtLength);

        Label lblStandLenUnit = new Label(composite, SWT.NONE);
        lblStandLenUnit.setText("cm");
        GridDataFactory
            .swtDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(lblStandLenUnit);

        Label lblHead = new Label(composite, SWT.NONE);
        lblHead.setText(Messages.EditPercentileDialog_Kopfumfang);
        GridDataFactory
            .swtDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(lblHead);

        txtHead = new Text(composite, SWT.BORDER);
        GridDataFactory
            .fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).applyTo(txtHead);

        Label lblHeadUnit = new Label(composite, SWT.NONE);
        lblHeadUnit.setText("cm");
        GridDataFactory
            .swtDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(lblHeadUnit);

        Label lblBMI = new Label(composite, SWT.NONE);
        lblBMI.setText(Messages.EditPercentileDialog_BMI);
        GridDataFactory
            .swtDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(lblBMI);

        final Text txtBMI = new Text(composite, SWT.BORDER);
        GridDataFactory
            .swtDefaults().span(2, 1).grab(true, false).align(SWT.LEFT, SWT.CENTER).applyTo(txtBMI);
        // Disabled so only bmiCalculator fills it; okPressed never reads it.
        txtBMI.setEnabled(false);

        // Accepts digits, control characters such as backspace, and a single point: typing "."
        // into "12.5" is rejected, while "12" then "." is allowed. Text set by code or pasted
        // arrives with character 0, which isISOControl accepts, so only typed keys are filtered. A
        // typed comma is refused, even though Format.getDouble would read it.
        txtWeight.addVerifyListener(new VerifyListener() {

            @Override
            public void verifyText(VerifyEvent e) {
                boolean isPoint = (e.character == '.' && !txtWeight.getText().contains("."));
                e.doit = Character.isDigit(e.character) || Character.isISOControl(e.character) || isPoint;
            }
        });
        txtLength.addVerifyListener(new VerifyListener() {

            @Override
            public void verifyText(VerifyEvent e) {
                boolean isPoint = (e.character == '.' && !txtLength.getText().contains("."));
                e.doit = Character.isDigit(e.character) || Character.isISOControl(e.character) || isPoint;
            }
        });
        txtHead.addVerifyListener(new VerifyListener() {

            @Override
            public void verifyText(VerifyEvent e) {
                boolean isPoint = (e.character == '.' && !txtHead.getText().contains("."));
                e.doit = Character.isDigit(e.character) || Character.isISOControl(e.character) || isPoint;
            }
        });

        // Recomputes the BMI when weight or length loses focus, but only when both fields parse to
        // numbers. If either is empty or unparseable, the BMI field keeps its old text. For
        // example, 20 kg and 110 cm give 20 / 1.1² = 16.53.
        FocusListener bmiCalculator = new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent e) {
                Double gewicht = getDouble(txtWeight);
                Double length = getDouble(txtLength);
                if (gewicht != null && length != null) {
                    String bmi = Calculator.getBMIAsText(gewicht, length);
                    if (bmi == null) bmi = "";
                    txtBMI.setText(bmi);
                }
            }
        };
        txtWeight.addFocusListener(bmiCalculator);
        txtLength.addFocusListener(bmiCalculator);

        // Editing reloads the stored values. A null value leaves its field empty, and the BMI is
        // then not computed.
        if (percentile != null) {
            Calendar cal = new GregorianCalendar();
            cal.setTime(percentile.getDate());
            // Calendar.MONTH and SWT DateTime both count months from 0, so the month passes
            // through without adjustment.
            dtDate.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

            if (percentile.getWeightInKg() != null) {
                txtWeight.setText(percentile.getWeightInKg().toString());
            }

            if (percentile.getLengthInCm() != null) {
                txtLength.setText(percentile.getLengthInCm().toString());
            }

            if (percentile.getHeadPerimeterInCm() != null) {
                txtHead.setText(percentile.getHeadPerimeterInCm().toString());
            }
        }
        else {
            Date today = new Date();
            dtDate.setData(today);
            if (lastPercentile != null) {
                if (lastPercentile.getWeightInKg() != null) {
                    txtWeight.setText(lastPercentile.getWeightInKg().toString());
                }

                if (lastPercentile.getLengthInCm() != null) {
                    txtLength.setText(lastPercentile.getLengthInCm().toString());
                }

                if (lastPercentile.getHeadPerimeterInCm() != null) {
                    txtHead.setText(lastPercentile.getHeadPerimeterInCm().toString());
                }
            }
        }

        // Runs the listener once by hand so a prefilled weight and length show a BMI at once; the
        // event argument is not read, so null is accepted.
        bmiCalculator.focusLost(null);

        txtWeight.setFocus();

        return composite;
    }

    @Override
    public void create() {
        // The title area exists only after super.create builds the controls, so setTitle and
        // setMessage must come after this call.
        super.create();
        if (percentile == null) {
            setTitle(Messages.EditPercentileDialog_NewDialogTitle);
            setMessage(Messages.EditPercentileDialog_NewDialogMessage);
            getShell().setText(Messages.EditPercentileDialog_NewDialogText);
        }
        else {
            setTitle(Messages.EditPercentileDialog_EditDialogTitle);
            setMessage(Messages.EditPercentileDialog_EditDialogMessage);
            getShell().setText(Messages.EditPercentileDialog_EditDialogText);
        }
    }

    /**
     * An empty field gives null without calling Format. An unparseable field also gives null, from
     * Format.getDouble.
     */
    private Double getDouble(Text text) {
        if (text.getText().length() > 0) {
            return Format.getDouble(text.getText());
        }
        return null;
    }

    @Override
    protected void okPressed() {
        // Without a percentile to edit, a new one is created for the currently selected patient,
        // and the fields below are written into it.
        Percentile savePercentile = percentile;
        if (savePercentile == null) savePercentile = new Percentile(ElexisEventDispatcher.getSelectedPatient());
        @SuppressWarnings("deprecation")
        Calendar cal = new GregorianCalendar(dtDate.getYear(), dtDate.getMonth(), dtDate.getDay());
        savePercentile.setDate(cal.getTime());

        // Empty fields are written as null, so clearing a field removes that stored value.
        savePercentile.setLengthInCm(getDouble(txtLength));
        savePercentile.setWeightInKg(getDouble(txtWeight));
        savePercentile.setHeadPerimeterInCm(getDouble(txtHead));
        super.okPressed();
    }

}
