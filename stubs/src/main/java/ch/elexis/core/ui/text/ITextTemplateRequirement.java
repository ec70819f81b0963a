/* Stand-in of the host application's text-template requirement, not the real host: the templates a
 * plug-in needs, by name, with a description each. */
package ch.elexis.core.ui.text;

public interface ITextTemplateRequirement {
	String[] getNamesOfRequiredTextTemplate();

	String[] getDescriptionsOfRequiredTextTemplate();
}
