/*
 * Supplies Jersey with JAXB contexts that serialize JSON in mapped notation. CertificateModel uses
 * one context built in the constructor, in which the certificateModel element is always written as
 * a JSON array, even when it has a single element. Every other type gets a new context on each
 * call.
 */
package md.cts.moldsign.clientcardmanager.server.services;

import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.api.json.JSONJAXBContext;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import md.cts.moldsign.transferobjects.models.CertificateModel;

@Provider
public final class JAXBContextResolver implements ContextResolver<JAXBContext> {

    private final JAXBContext context;
    private final JSONConfiguration standardConfig = JSONConfiguration.mapped().build();

    public JAXBContextResolver() throws Exception {
        JSONConfiguration config = JSONConfiguration.mapped()
            // Array Configuration
            .arrays("certificateModel").build();
        context = new JSONJAXBContext(config, CertificateModel.class);
    }

    @Override
    public JAXBContext getContext(Class<?> objectType) {
        if (objectType.equals(CertificateModel.class)) {
            return context;
        } else {
            try {
                return new JSONJAXBContext(standardConfig, objectType);
            } catch (JAXBException ex) {
                // Returning null tells the JAX-RS runtime that this resolver has no context for
                // the type.
                return null;
            }
        }
    }
}
