/*
 * Declares the one text template this code requires, giving its name and a description; both
 * arrays are index-aligned, one entry each.
 */
package net.braterel.percentile.v2.percentile.text;

import ch.elexis.core.ui.text.ITextTemplateRequirement;

public class PercentileTextTemplateRequirement implements ITextTemplateRequirement {

    public static final String TT_PERCENTILE_CHART = "PerzentileDiagramm"; //$NON-NLS-1$
    public static final String TT_PERCENTILE_CHART_DESC = "Vorlage für den Ausdruck von Perzentilen Diagrammen";

    @Override
    public String[] getNamesOfRequiredTextTemplate() {
        return new String[] {
            TT_PERCENTILE_CHART
        };
    }

    @Override
    public String[] getDescriptionsOfRequiredTextTemplate() {
        return new String[] {
            TT_PERCENTILE_CHART_DESC
        };
    }

}
