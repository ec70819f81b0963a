/*
 * Rebuilds the reference percentile table from CSV files that ship inside the plugin bundle.
 * importRefValues finds the bundle's rsc/refData directory and deletes every row of the table. It
 * then calls importData once for each of ten fixed file, measurement-type and sex combinations,
 * and finally signals the activator that the data changed. importData reads semicolon-separated
 * ISO-8859-1 text. The header row chooses months or years, and every later row with a usable age
 * becomes one PercentileReference holding seven percentile values. The boolean results of
 * importData are not checked by the caller.
 */
package net.braterel.percentile.v2.percentile.tools;

import au.com.bytecode.opencsv.CSVReader;

import ch.elexis.core.ui.util.Log;
import ch.rgw.tools.JdbcLink;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import net.braterel.percentile.v2.percentile.PercentileActivator;
import net.braterel.percentile.v2.percentile.data.PercentilePersistentObject;
import net.braterel.percentile.v2.percentile.data.PercentileReference;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;

/**
 * Reloads net_braterel_percentile_refdata from the CSV files bundled under rsc/refData, replacing
 * all existing rows.
 */
public class RefDataImporter extends Action {

	static enum AgeType {MONTH, YEAR}
	
	private static Log log = Log.get("RefDataImporter");
	
	protected static final String ENCODING = "ISO-8859-1";
	private static final String REFDATA_DIR = "percentile/import/refdata/dir";
	
	/**
	 * Returns null for rows that are too short, so missing trailing columns read as absent values
	 * instead of throwing ArrayIndexOutOfBoundsException.
	 */
	private static String getValue(String [] line, int pos){
		if (pos >= line.length) {
			return null;
		}
		return line[pos];
	}
	
	private static Double getDouble(String [] line, int pos){
		String doubleStr = getValue(line, pos);
		return Format.getDouble(doubleStr);
	}
	
	private static boolean importData(String filenamePath,String type, String sex){
		File file = new File(filenamePath);
		// A missing file returns false before any stream is opened.
		if(!file.exists()){
			return false;
		}
		
		// The file is closed however the import ends.
		try (InputStream in = new FileInputStream(filenamePath)) {
			CSVReader reader = new CSVReader(new InputStreamReader(in,ENCODING),';');
			String [] nextLine = null;
			// Ages are taken as months unless the header says otherwise.
			AgeType ageType = AgeType.MONTH;
			// read first line
			boolean firstLine = true;
			while ((nextLine = reader.readNext()) != null) {  
				if (firstLine){
					// the header decides whether ages are given in years
					firstLine = false;
					String ageTitle = getValue(nextLine, 0);
					// The match ignores case, so a header of "Year" or "year" switches the whole
					// file to years.
					if ((ageTitle != null) && ageTitle.toUpperCase().equals(AgeType.YEAR.toString())){
						ageType = AgeType.YEAR;
					}
					continue;
				}
				Double age = getDouble(nextLine, 0);
				// for imports with month only check if it is a valid value
				Double ageInMonth = age;
				if (ageType == AgeType.YEAR && age != null){
					// Rows are stored in months, e.g. age 2.5 in a year file becomes 30.
					ageInMonth = age * 12;
				}
				// Rows whose first column yields no number, such as blank lines, are skipped.
				if (ageInMonth != null){
					Double value3 = getDouble(nextLine, 1);
					Double value10 = getDouble(nextLine, 2);
					Double value25 = getDouble(nextLine, 3);
					Double value50 = getDouble(nextLine, 4);
					Double value75 = getDouble(nextLine, 5);
					Double value90 = getDouble(nextLine, 6);
					Double value97 = getDouble(nextLine, 7);
					// Columns 1 to 7 hold the 3rd, 10th, 25th, 50th, 75th, 90th and 97th
					// percentiles, keyed by sex, type and age in months.
					PercentileReference percentileReference = new PercentileReference(sex,type,ageInMonth);
					percentileReference.update(value3, value10, value25, value50, value75, value90, value97);
				}
			}
			return true;
		}catch(Exception e){
			log.log(e);
		}
		return false;
	}

	private static String getImportDirectory(){
		URL url = Platform.getBundle("net.braterel.percentile.v2").getEntry("/");
		try {
			// Converts the bundle-root URL into a file URL so the CSV files can be opened with
			// FileInputStream.
			url = FileLocator.toFileURL(url);
			String bundleLocation = url.getPath();
			
			// Ends with a separator so callers can append bare file names.
			return bundleLocation + File.separator + "rsc" + File.separator + "refData" + File.separator; //$NON-NLS-1$
		} catch (IOException e) {
			log.log(e);
			return null;
		}
	}
	
	public static void importRefValues(){
		String importDirectory = RefDataImporter.getImportDirectory();
		if (importDirectory != null){
			
			JdbcLink connection = PercentilePersistentObject.getConnection();
			// Clears the table before importing, so running the import again replaces the rows
			// instead of adding to them. Nothing is deleted when the directory cannot be found.
			connection.getStatement().exec("DELETE FROM net_braterel_percentile_refdata"); //$NON-NLS-1$
			
			RefDataImporter.importData(importDirectory + "weight_girl.csv", "WEIGHT", "f"); //$NON-NLS-1$
			RefDataImporter.importData(importDirectory + "weight_boy.csv", "WEIGHT", "m"); //$NON-NLS-1$
						
			RefDataImporter.importData(importDirectory + "length_girl.csv", "LENGTH", "f"); //$NON-NLS-1$
			RefDataImporter.importData(importDirectory + "length_boy.csv", "LENGTH", "m"); //$NON-NLS-1$
	
			RefDataImporter.importData(importDirectory + "head_girl.csv", "HEAD", "f"); //$NON-NLS-1$
			RefDataImporter.importData(importDirectory + "head_boy.csv", "HEAD", "m"); //$NON-NLS-1$
			RefDataImporter.importData(importDirectory + "bmi_girl.csv", "BMI", "f"); //$NON-NLS-1$
			RefDataImporter.importData(importDirectory + "bmi_boy.csv", "BMI", "m"); //$NON-NLS-1$
			RefDataImporter.importData(importDirectory + "growthrate_boy.csv", "GROWTH", "m"); //$NON-NLS-1$
			RefDataImporter.importData(importDirectory + "growthrate_girl.csv", "GROWTH", "f"); //$NON-NLS-1$
		}
		
		// notify that the reference data changed
		PercentileActivator.getInstance().dataChanged();
	}
	
}
