// Stand-in for the Bamboo host's API: only what the plug-ins call (see README).
package com.atlassian.bamboo.template;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

/** Renders the FreeMarker templates on the class path; .ftlh templates escape HTML. */
public class TemplateRenderer {
	private final Configuration configuration = new Configuration(Configuration.VERSION_2_3_34);

	public TemplateRenderer() {
		configuration.setClassForTemplateLoading(TemplateRenderer.class, "/");
	}

	public String render(String templatePath, Map<String, Object> context) {
		StringWriter out = new StringWriter();
		try {
			configuration.getTemplate(templatePath).process(context, out);
		} catch (IOException | TemplateException e) {
			throw new IllegalStateException("Unable to render " + templatePath, e);
		}
		return out.toString();
	}
}
