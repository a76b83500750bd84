/*
 * Exposes signing and verification as a two-step HTTP API under the "sign" path. Each POST turns
 * the request model into a worker and hands it to a scheduler: the "PKCS11" scheduler for card
 * signing, and the default one for signature info, verification and deletion. It then answers 201
 * Created with a Location URI that carries the session id the scheduler returned. The matching GET
 * uses that id to fetch a result of the expected type, remove the worker and map failures to
 * status codes. PIN sessions kept by PinDistributor let one signing request reuse an earlier PIN,
 * and several result GETs clear that session unless keep_pin_session is "1". The data and pdf
 * endpoints check the Origin header against ApiServer's allowed patterns, and the OPTIONS handlers
 * answer CORS preflight requests.
 */
package md.cts.moldsign.clientcardmanager.server.services;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.DatatypeConverter;

import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.cryptography.schedulers.Scheduler;
import md.cts.cryptography.schedulers.SchedulerManager;
import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;
import md.cts.moldsign.clientcardmanager.server.ApiServer;
import md.cts.moldsign.clientcardmanager.start.ClientCardManager;
import md.cts.moldsign.clientcardmanager.ui.configuration.popups.DriversConfigurationPanel;
import md.cts.moldsign.clientcardmanager.ui.popups.PinBlockedDialog;
import md.cts.moldsign.clientcardmanager.ui.popups.PukBlockedDialog;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.DeleteSignatureInputModel;
import md.cts.moldsign.transferobjects.models.SignDataInputModel;
import md.cts.moldsign.transferobjects.models.SignDataResponseModel;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfResponseModel;
import md.cts.moldsign.transferobjects.models.SignSimpleDataInputModel;
import md.cts.moldsign.transferobjects.models.SignSimpleDataResponseModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfInputModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfResponseModel;
import md.cts.moldsign.transferobjects.models.VerifySignedFileInputModel;
import md.cts.moldsign.transferobjects.models.VerifySignedFileResponseModel;
import md.cts.moldsign.transferobjects.models.WorkerResult;
import md.cts.moldsign.transferobjects.models.XAdES.GetSignatureFileInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.pkcs11.cards.Card;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.certificates.CardObjectManipulation;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.pin_providers.PinDistributor;
import md.cts.pkcs11.providers.pin_providers.SingleTimePinProvider;
import md.cts.pkcs11.providers.workers.DeleteSignatureWorker;
import md.cts.pkcs11.providers.workers.SignPDFWorker;
import md.cts.pkcs11.providers.workers.SignXAdESWorker;
import md.cts.pkcs11.providers.workers.SignatureWorker;
import md.cts.pkcs11.providers.workers.VerifyPDFWorker;
import md.cts.pkcs11.providers.workers.VerifySignedFileWorker;
import md.cts.pkcs11.providers.workers.XAdESSignatureInfoWorker;
import md.gov.stisc.Single;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every sub-path below sits under "sign". The Location URIs are built with replacePath, which
 * discards the incoming request path and keeps only its scheme, host and port, so each POST names
 * its result URL explicitly.
 */
@Path("sign")
public final class Signature {

    private final static Logger logger = LoggerFactory.getLogger(Signature.class);
    /**
     * One Jersey client is shared by all requests to this class; it is used only to post the
     * asynchronous HTTP callback in signDataString.
     */
    private final static Client client = Client.create();

    /**
     * Injected by JAX-RS and read only through getAbsolutePathBuilder, so Location URIs point back
     * at the same host and port the caller used.
     */
    @Context
    public UriInfo uriInfo;

    /**
     * Preflight answer for POST sign/data. It allows any origin, and a Max-Age of "0" means the
     * browser does not reuse a preflight result, so every cross-origin POST is preceded by a fresh
     * OPTIONS request.
     */
    @OPTIONS
    @Path("data")
    public Response postDataOptions() {

        logger.info("postDataOptions()");

        return Response.ok()
                .header("Access-Control-Allow-Origin", "*")
                .header("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
                .header("Access-Control-Allow-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Expose-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Max-Age", "0")
                .build();
    }

    /**
     * Accepts base64 data and writes it to a temporary file, then schedules either a PAdES PDF
     * signing worker or a XAdES worker on the "PKCS11" scheduler. It returns 201 with a Location
     * of sign/data/PKCS11/{sessionId}/{type}, where type is "pdf" or "XAdES", so getSignedData
     * knows which result model to request. If the request carries a callback id and URL, it also
     * waits for the worker to finish and pushes the signed file to that URL. Every outcome gets
     * the caller's Origin echoed in the CORS headers.
     */
    @POST
    @Path("data")
    public Response signDataString(@Context HttpHeaders headers, SignDataInputModel input, @DefaultValue("") @QueryParam("use_pin_session") String usePinSession) {
        logger.info("signDataString(use_pin_session:{})", usePinSession);
        // Stays false unless an allowed pattern matches, so a request without an Origin header
        // ends in 401 here. getSignedData, by contrast, treats a missing Origin as same-origin.
        boolean origincontrol = false;
        Response.ResponseBuilder builder;
        String origin = headers.getRequestHeaders().getFirst("Origin");

        if (origin != null) {
            for (String str : ApiServer.getAllowedUrlList()) {
                // String.matches needs the whole Origin value to match the pattern, so each
                // allowed-list entry is a full regular expression. The first match wins, and the
                // matching origin is stored on the input as its requester.
                if (origin.matches(str)) {
                    origincontrol = true;
                    input.setRequester(origin);
                    break;
                }
            }
        }
        if (origincontrol) {
            // The workers take file paths rather than byte arrays, so the decoded payload goes to
            // disk first.
            Random rand = new Random();

            String signFormat = input.getSignFormat();
            byte[] data = DatatypeConverter.parseBase64Binary(input.getData());
            // The source and destination names come from two separate nextInt draws inside
            // Single.appTempDir. nextInt can be negative, so a name such as "-42.tmp" is possible.
            File sourceFile = new File(Single.appTempDir + File.separator + rand.nextInt() + ".tmp");
            String destinationFile = Single.appTempDir + File.separator + rand.nextInt() + ".tmp";
            logger.info("sourceFile=" + sourceFile.getPath());
            logger.info("sourceFileAbs=" + sourceFile.getAbsolutePath());
            logger.info("destinationFile=" + destinationFile);
            FileOutputStream fop = null;
            // A write error is held here rather than returned at once, so it can be rethrown
            // inside the main try below. There the Throwable catch turns it into a 400 "Invalid
            // API usage" response that still carries the CORS headers.
            IOException writeFailure = null;
            try {
                fop = new FileOutputStream(sourceFile);
                fop.write(data);
                fop.flush();
            } catch (IOException ex) {
                logger.error("", ex);
                writeFailure = ex;
            } finally {
                // Closing runs whether or not the write failed. A close error is only logged and
                // does not count as a write failure.
                try {
                    if (fop != null) {
                        fop.close();
                    }
                } catch (IOException ex) {
                    logger.error("", ex);
                }
            }

            try {
                if (writeFailure != null) {
                    throw writeFailure;
                }
                // The type becomes the last segment of the Location URI. getSignedData compares it
                // case-insensitively with "pdf" and treats any other value as a XAdES result.
                String type = "XAdES";
                String sessionId = null;
                // Both "PAdES" and "PAdES-T" choose the PDF path, compared case-insensitively. A
                // null signFormat throws here and ends as 400 "Invalid API usage".
                if ((signFormat.equalsIgnoreCase("PAdES") || signFormat.equalsIgnoreCase("PAdES-T"))) {
                    type = "pdf";
                    SignPdfInputModel fileInputModel = new SignPdfInputModel(input, sourceFile.getAbsolutePath(), destinationFile);
                    String mscspFlag = PropertiesLoader.getProperties("PKCS11").getProperty("use_mscsp");
                    // The card pre-checks run only when the property is exactly "false". Any other
                    // value goes straight to scheduling the PDF worker.
                    if (mscspFlag.equals("false")) {
                        List<CardReader> cardList = ClientCardManager.ccm.cardManager.cardReaderList;
                        CertificateModel currentCertificate = fileInputModel.getCertificate();
                        CardReader currentReader = null;
                        // Every reader's certificates are scanned with no early exit. If several
                        // readers hold a certificate with the requested serial number, the last
                        // one scanned wins. Objects.equals also counts two null serial numbers as
                        // a match.
                        for (CardReader cardReader : cardList) {
                            Collection<CertificateModel> certList = CardObjectManipulation.getInstance(cardReader).getCertificates(true);
                            for (CertificateModel next : certList) {
                                if (Objects.equals(currentCertificate.getCertificate().getSerialNumber(), next.getCertificate().getSerialNumber())) {
                                    currentReader = cardReader;
                                }
                            }
                        }
                        if (currentReader == null) {
                            // Thrown as a plain Exception, so it reaches the Throwable catch and
                            // becomes 400 "Invalid API usage".
                            throw new Exception("reader not found");
                        }
                        Card currentCard = null;
                        try {
                            // A getCard failure is only printed and leaves currentCard null, which
                            // the next check reports as "card not found".
                            currentCard = currentReader.getCard();
                        } catch (Exception e) {
                            System.out.println("Something went terribly wrong " + e);
                        }
                        if (currentCard == null) {
                            throw new Exception("card not found");
                        }
                        boolean isPinLocked = currentCard.isPinLocked();
                        boolean isPukLocked = currentCard.isPukLocked();
                        // The PUK is checked before the PIN, so a card with both blocked shows
                        // only the PUK dialog and the caller gets "Puk Locked". The dialog opens
                        // on this machine before the request fails.
                        if (isPukLocked) {
                            PukBlockedDialog pukDialog = new PukBlockedDialog();
                            pukDialog.init();
                            logger.warn("Invalid Puk");
                            throw new Exception("invalidpuk");
                        }
                        if (isPinLocked) {
                            PinBlockedDialog pinDialog = new PinBlockedDialog();
                            pinDialog.init();
                            logger.warn("Invalid Pin");
                            // The message text "invalidpin" is the key the catch block below
                            // compares against to pick the "Pin Locked" header, so it must stay in
                            // step with that comparison.
                            throw new Exception("invalidpin");
                        }
                    }
                    // A configuration panel is created only to read two settings, PDF preview and
                    // signature. signPdf reads them the same way.
                    DriversConfigurationPanel drvpanel = new DriversConfigurationPanel();
                    boolean usePdfPreview = drvpanel.getPdfState();
                    boolean signature = drvpanel.getSignature();
                    SignPDFWorker pdfWorker = new SignPDFWorker(Single.appTempDir, fileInputModel, usePdfPreview, signature);
                    // This PDF branch does not look at use_pin_session; only the XAdES branch
                    // below consults it.
                    sessionId = SchedulerManager.get("PKCS11").scheduleWorker(pdfWorker);
                    logger.info("sessionId=" + sessionId);
                } else {
                    SignFileInputModel fileInputModel = new SignFileInputModel(input, sourceFile.getAbsolutePath(), destinationFile);

                    // When the content type is "XAdES", the decoded upload is also set as the
                    // signature file, so the worker gets the same path as both source and
                    // signature file.
                    if ("XAdES".equalsIgnoreCase(input.getContentType())) {
                        fileInputModel.setSignatureFile(sourceFile.getAbsolutePath());
                    }

                    // A PIN found for the given session replaces any PIN in the request. An
                    // unknown session leaves the request PIN untouched and the request goes ahead,
                    // unlike signFile and signPdf, which answer 410 Gone.
                    if (usePinSession != null && !usePinSession.isEmpty()) {
                        char[] oldPin = PinDistributor.get().getPinForSesssion(usePinSession);
                        if (oldPin != null) {
                            fileInputModel.setPin(new String(oldPin));
                        }
                    }

                    SignXAdESWorker worker = new SignXAdESWorker(fileInputModel);
                    Scheduler scheduler = SchedulerManager.get("PKCS11");
                    sessionId = scheduler.scheduleWorker(worker);
                }
                // The callback runs only when both the id and the URL are present. In that case
                // result.get() blocks this request until the worker finishes, so the 201 response
                // is delayed by the whole signing operation.
                if (input.getHttpCallBackID() != null && input.getHttpCallBackURL() != null) {
                    // HTTP CallBack
                    logger.info("http callback");

                    try {
                        Future<WorkerResult> result = SchedulerManager.get("PKCS11").getResult(sessionId);
                        String destinationFilePath = null;
                        WorkerResult futureRes = result.get();
                        // The result type decides where the signed file is. A XAdES container
                        // gives its file location and a PDF response gives its save path. Any
                        // other result leaves the path null, and the request fails with "out file
                        // not found" and a 400.
                        if (futureRes instanceof XadesSignatureModelContainer) {
                            XadesSignatureModelContainer xsmc = (XadesSignatureModelContainer) futureRes;
                            destinationFilePath = xsmc.getFileLocation();
                        } else if (futureRes instanceof SignPdfResponseModel) {
                            SignPdfResponseModel sprm = (SignPdfResponseModel) futureRes;
                            destinationFilePath = sprm.getSaveToPath();
                        }

                        if (destinationFilePath == null) {
                            throw new Exception("out file not found");
                        }

                        java.nio.file.Path path = Paths.get(destinationFilePath);
                        byte[] fileBytes = Files.readAllBytes(path);

                        String encodedSignatureString = DatatypeConverter.printBase64Binary(fileBytes);

                        // Sends the base64 text of the signed file as a JSON body, with the
                        // callback id in the "HTTPCallBack" header. The asynchronous post is not
                        // awaited, so the callback's outcome does not affect this response.
                        client.asyncResource(input.getHttpCallBackURL()).header("HTTPCallBack", input.getHttpCallBackID()).type(MediaType.APPLICATION_JSON).post(ClientResponse.class, encodedSignatureString);

                    } catch (InterruptedException | ExecutionException | IOException ex) {
                        logger.error("", ex);
                    }
                }
                UriBuilder ub = uriInfo.getAbsolutePathBuilder();
                // Example: session id "abc" with type "pdf" gives /sign/data/PKCS11/abc/pdf, which
                // fits getSignedData's template data/{providerId}/{sessionId}/{type}.
                URI uri = ub.replacePath("sign/data/").path("PKCS11").path(sessionId).path(type).build();

                builder = Response.created(uri).header("sessionId", sessionId);
            } catch (Throwable t) {
                if (Objects.equals(t.getMessage(), "invalidpin")) {
                    builder = Response.status(Response.Status.BAD_REQUEST).header("error", "Pin Locked");
                } else if (Objects.equals(t.getMessage(), "invalidpuk")) {
                    builder = Response.status(Response.Status.BAD_REQUEST).header("error", "Puk Locked");
                } else {
                    builder = Response.status(Response.Status.BAD_REQUEST).header("error", "Invalid API usage");
                }
            }

        } else {
            builder = Response.status(Response.Status.UNAUTHORIZED).header("error", "Web site not authorized");
        }
        logger.info("signDataString done");

        // The Origin is echoed back instead of "*". Because every branch above assigns builder, it
        // is never null here.
        return builder.header("Access-Control-Allow-Origin", origin)
                .header("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
                .header("Access-Control-Allow-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Expose-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Max-Age", "0")
                .build();
    }

    /**
     * Preflight answer for the result URL returned by signDataString. It has the same wildcard
     * CORS headers as the other OPTIONS handlers.
     */
    @OPTIONS
    @Path("data/{providerId}/{sessionId}/{type}")
    public Response getDataOptions() {

        logger.info("getDataOptions()");

        return Response.ok()
                .header("Access-Control-Allow-Origin", "*")
                .header("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
                .header("Access-Control-Allow-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Expose-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Max-Age", "0")
                .build();
    }

    /**
     * Collects the result of a sign/data job and reads the signed file from disk. It returns the
     * file as base64 inside a SignDataResponseModel and deletes the file afterwards. The
     * providerId path segment is only logged; the "PKCS11" scheduler is always used.
     */
    @GET
    @Path("data/{providerId}/{sessionId}/{type}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response getSignedData(@Context HttpHeaders headers, @PathParam("providerId") String providerId, @PathParam("sessionId") String sessionId, @PathParam("type") String type, @DefaultValue("0") @QueryParam("keep_pin_session") String keepPinSession) {
        logger.info("getSignedData(providerId:{},sessionId:{},type:{},keep_pin_session:{})", providerId, sessionId, type, keepPinSession);

        boolean origincontrol = false;
        Response.ResponseBuilder builder = null;

        Scheduler scheduler = SchedulerManager.get("PKCS11");
        String origin = headers.getRequestHeaders().getFirst("Origin");

        if (origin != null) {
            for (String str : ApiServer.getAllowedUrlList()) {
                if (origin.matches(str)) {
                    origincontrol = true;
                    break;
                }
            }
        } else {
            // A request with no Origin header is let through as same-origin, so non-browser
            // callers can fetch results without matching the allowed list.
            origincontrol = true; //sameorigin
        }
        if (origincontrol) {
            String destinationFilePath = null;
            // The type segment written by signDataString chooses which result class to ask the
            // scheduler for.
            if (type.equalsIgnoreCase("pdf")) {
                SignPdfResponseModel result = null;

                try {
                    result = scheduler.getResult(sessionId, SignPdfResponseModel.class);

                    // The worker is removed only after its result has been read. If getResult
                    // throws, cleanup is skipped and the worker stays in the scheduler.
                    scheduler.cleanupWorker(sessionId);

                    destinationFilePath = result.getSaveToPath();
                } catch (OperationFailedException ex) {
                    logger.error("Operation failed", ex);
                    String message;
                    // A non-empty localized message is used as a key into
                    // ClientCardManager.exceptionBundle to get the text for the error header.
                    // Otherwise the raw message is sent.
                    if (ex.getLocalizedMessage() != null && !ex.getLocalizedMessage().isEmpty()) {
                        message = ClientCardManager.exceptionBundle.getString(ex.getLocalizedMessage());
                    } else {
                        message = ex.getMessage();
                    }

                    builder = Response.status(Response.Status.BAD_REQUEST).header("error", message);
                } catch (InvalidPinException | ClassCastException ex) {
                    logger.error("Invalid pin", ex.getCause());
                    builder = Response.status(Response.Status.BAD_REQUEST).header("error", ex.getMessage());
                } finally {
                    // The PIN session is cleared whether the fetch succeeded or failed, unless
                    // keep_pin_session is exactly "1". Unlike getSignedFile and getSignedPdf, the
                    // value is not trimmed, so " 1" still clears the session.
                    if (!"1".equals(keepPinSession)) {
                        PinDistributor.get().clearPinSession(sessionId);
                    }
                }

            } else {
                XadesSignatureModelContainer result = null;

                try {
                    result = scheduler.getResult(sessionId, XadesSignatureModelContainer.class);

                    scheduler.cleanupWorker(sessionId);

                    destinationFilePath = result.getFileLocation();
                } catch (OperationFailedException ex) {
                    logger.error("Operation failed", ex);
                    String message;
                    if (ex.getLocalizedMessage() != null && !ex.getLocalizedMessage().isEmpty()) {
                        message = ClientCardManager.exceptionBundle.getString(ex.getLocalizedMessage());
                    } else {
                        message = ex.getMessage();
                    }

                    builder = Response.status(Response.Status.BAD_REQUEST).header("error", message);
                } catch (InvalidPinException | ClassCastException ex) {
                    logger.error("Invalid pin", ex);
                    builder = Response.status(Response.Status.BAD_REQUEST).header("error", ex.getMessage());
                } finally {
                    if (!"1".equals(keepPinSession)) {
                        PinDistributor.get().clearPinSession(sessionId);
                    }
                }

            }
            // The path stays null when an exception above already set an error builder, or when
            // the result had no path. The second case leaves builder null and falls through to the
            // 500 below.
            if (destinationFilePath != null) {
                try {
                    java.nio.file.Path path = Paths.get(destinationFilePath);
                    byte[] fileBytes = Files.readAllBytes(path);

                    String encodedDataString = DatatypeConverter.printBase64Binary(fileBytes);
                    SignDataResponseModel sdrm = new SignDataResponseModel(encodedDataString);

                    File destFile = new File(destinationFilePath);

                    // The signed output is deleted once its bytes are in memory, so a second GET
                    // for the same session cannot read it again. A failed delete is ignored apart
                    // from the missing log line.
                    boolean ok = destFile.delete();
                    if (ok) {
                        logger.info("delete ok");
                    }
                    builder = Response.ok().entity(sdrm);

                } catch (IOException ex) {
                    logger.error("Operation failed", ex);
                    builder = Response.status(Response.Status.BAD_REQUEST).header("error", ex.getMessage());
                }
            }
        } else {
            builder = Response.status(Response.Status.UNAUTHORIZED).header("error", "Web site not authorized");
        }
        // This is reached only when a result came back without an output path and no exception set
        // a response.
        if (builder == null) {
            builder = Response.serverError();
        }
        return builder.header("Access-Control-Allow-Origin", origin)
                .header("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
                .header("Access-Control-Allow-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Expose-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Max-Age", "0")
                .build();
    }

    /**
     * Signs a plain string with no Origin check. The certificate's providerId chooses the security
     * provider, and the worker reads the string's bytes in the platform default charset. The
     * Location sign/PKCS11/{sessionId} is served by getSignedDataBase64.
     */
    @POST
    public Response signData(SignSimpleDataInputModel input) {

        logger.info("signData()");

        // A missing PIN stays a null array, and the worker is expected to get the PIN another way.
        char[] pin = null;
        if (input.getPin() != null) {
            pin = input.getPin().toCharArray();
        }

        CertificateModel certificate = input.getCertificate();

        SignatureWorker worker = new SignatureWorker(SecurityOperationsProviderManager.getProvider(certificate.getProviderId()), new ByteArrayInputStream(input.getData().getBytes()), certificate, pin);
        Scheduler scheduler = SchedulerManager.get("PKCS11");

        String sessionId = scheduler.scheduleWorker(worker);

        // The single-use PIN provider can be registered only after scheduleWorker returns, because
        // the session id it is keyed by does not exist earlier. It gets the request's raw PIN
        // string, which may be null.
        PinDistributor.get().setPinProviderForSession(sessionId, new SingleTimePinProvider(input.getPin()));

        UriBuilder ub = uriInfo.getAbsolutePathBuilder();
        URI uri = ub.replacePath("sign").path("PKCS11").path(sessionId).build();

        return Response.created(uri).build();
    }

    /**
     * Schedules a XAdES signing worker straight from the posted model, with no Origin check. The
     * Location sign/file/PKCS11/{sessionId} is served by getSignedFile.
     */
    @POST
    @Path("file")
    public Response signFile(SignFileInputModel input, @QueryParam("use_pin_session") String usePinSession) {

        logger.info("signFile(use_pin_session:{})", usePinSession);
        System.out.println(input);
        SignXAdESWorker worker = new SignXAdESWorker(input);

        // A named PIN session that no longer exists answers 410 Gone and schedules nothing. A live
        // session fills in the PIN only when the request's PIN is missing or blank, so an explicit
        // PIN always takes precedence.
        if (usePinSession != null && !usePinSession.isEmpty()) {
            char[] oldPin = PinDistributor.get().getPinForSesssion(usePinSession);

            if (oldPin == null) {
                return Response.status(Response.Status.GONE).build();
            }

            if (input.getPin() == null || input.getPin().trim().isEmpty()) {
                input.setPin(new String(oldPin));
            }
        }

        Scheduler scheduler = SchedulerManager.get("PKCS11");

        String sessionId = scheduler.scheduleWorker(worker);

        UriBuilder ub = uriInfo.getAbsolutePathBuilder();
        URI uri = ub.replacePath("sign/file").path("PKCS11").path(sessionId).build();

        return Response.created(uri).header("sessionId", sessionId).build();
    }

    /**
     * Preflight answer for POST sign/file/info.
     */
    @OPTIONS
    @Path("file/info")
    public Response getFileInfoOptions() {

        logger.info("getFileInfoOptions()");

        return Response.ok()
                .header("Access-Control-Allow-Origin", "*")
                .header("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
                .header("Access-Control-Allow-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Expose-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Max-Age", "0")
                .build();
    }

    /**
     * Schedules reading of signature information on the default provider and the default
     * scheduler. The result must be fetched from file/info/{sessionId}, which queries that same
     * default scheduler.
     */
    @POST
    @Path("file/info")
    public Response getFileInfo(GetSignatureFileInputModel input) {

        logger.info("getFileInfo()");

        XAdESSignatureInfoWorker worker = new XAdESSignatureInfoWorker(SecurityOperationsProviderManager.getDefault(), input.getSignatureFile());

        Scheduler scheduler = SchedulerManager.getDefault();

        String sessionId = scheduler.scheduleWorker(worker);

        UriBuilder ub = uriInfo.getAbsolutePathBuilder();
        URI uri = ub.replacePath("sign/file/info").path(sessionId).build();

        return Response.created(uri).build();
    }

    /**
     * Preflight answer for the signature-info result URL.
     */
    @OPTIONS
    @Path("file/info/{sessionId}")
    public Response getFileInfoResultOptions() {

        logger.info("getFileInfoResultOptions()");

        return Response.ok()
                .header("Access-Control-Allow-Origin", "*")
                .header("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
                .header("Access-Control-Allow-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Expose-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Max-Age", "0")
                .build();
    }

    /**
     * Status mapping shared by the result GETs below: a result of the expected type gives 200 and
     * removes the worker. OperationFailedException gives 400 with a message header,
     * InvalidPinException gives 401, and ClassCastException gives 409.
     */
    @GET
    @Path("file/info/{sessionId}")
    public Response getFileInfoResult(@PathParam("sessionId") String sessionId) {

        logger.info("getFileInfoResult(sessionId:{})", sessionId);

        Scheduler scheduler = SchedulerManager.getDefault();

        XadesSignatureModelContainer result = null;
        try {
            result = scheduler.getResult(sessionId, XadesSignatureModelContainer.class);

            scheduler.cleanupWorker(sessionId);

            return Response.ok().entity(result).build();

        } catch (OperationFailedException ex) {
            logger.error("Operation failed", ex);
            String message = "";

            if (ex.getLocalizedMessage() != null && !ex.getLocalizedMessage().isEmpty()) {
                message = ClientCardManager.exceptionBundle.getString(ex.getLocalizedMessage());
            } else {
                message = ex.getMessage();
            }
            return Response.status(Response.Status.BAD_REQUEST).header("error", message).build();

        } catch (InvalidPinException ex) {
            logger.error("Invalid pin", ex);
            return Response.status(Response.Status.UNAUTHORIZED).build();
        } catch (ClassCastException ex) {
            return Response.status(Response.Status.CONFLICT).build();
        }
    }

    /**
     * Preflight answer for POST sign/file/verify.
     */
    @OPTIONS
    @Path("file/verify")
    public Response getFileVerifyOptions() {

        logger.info("getFileVerifyOptions()");

        return Response.ok()
                .header("Access-Control-Allow-Origin", "*")
                .header("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
                .header("Access-Control-Allow-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Expose-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Max-Age", "0")
                .build();
    }

    /**
     * Schedules verification of a signature against the listed signed files for one signature id.
     * It uses the default provider and scheduler, and the result is read from
     * file/verify/{sessionId}.
     */
    @POST
    @Path("file/verify")
    public Response verifyFile(VerifySignedFileInputModel input) {

        logger.info("verifyFile()");

        VerifySignedFileWorker worker = new VerifySignedFileWorker(SecurityOperationsProviderManager.getDefault(), input.getSignature(), input.getSignedFiles(), input.getSignatureId());

        Scheduler scheduler = SchedulerManager.getDefault();

        String sessionId = scheduler.scheduleWorker(worker);

        UriBuilder ub = uriInfo.getAbsolutePathBuilder();
        URI uri = ub.replacePath("sign/file/verify").path(sessionId).build();

        return Response.created(uri).build();
    }

    /**
     * Preflight answer for the file verification result URL.
     */
    @OPTIONS
    @Path("file/verify/{sessionId}")
    public Response getFileVerificationResultOptions() {

        logger.info("getFileVerificationResultOptions()");

        return Response.ok()
                .header("Access-Control-Allow-Origin", "*")
                .header("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
                .header("Access-Control-Allow-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Expose-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Max-Age", "0")
                .build();
    }

    /**
     * Returns the VerifySignedFileResponseModel for a verification session and removes the worker
     * only when that result was read.
     */
    @GET
    @Path("file/verify/{sessionId}")
    public Response getSignedFileVerificationResult(@PathParam("sessionId") String sessionId) {

        logger.info("getSignedFileVerificationResult(sessionId:{})", sessionId);

        Scheduler scheduler = SchedulerManager.getDefault();

        VerifySignedFileResponseModel result = null;
        try {
            result = scheduler.getResult(sessionId, VerifySignedFileResponseModel.class);

            // Cleanup happens before the response is built, so a second GET for the same session
            // depends on the scheduler's handling of an unknown id.
            scheduler.cleanupWorker(sessionId);

            return Response.ok().entity(result).build();

        } catch (OperationFailedException ex) {
            logger.error("Operation failed", ex);
            String message = "";

            if (ex.getLocalizedMessage() != null && !ex.getLocalizedMessage().isEmpty()) {
                message = ClientCardManager.exceptionBundle.getString(ex.getLocalizedMessage());
            } else {
                message = ex.getMessage();
            }
            return Response.status(Response.Status.BAD_REQUEST).header("error", message).build();

        } catch (InvalidPinException ex) {
            logger.error("Invalid pin", ex);
            return Response.status(Response.Status.UNAUTHORIZED).build();
        } catch (ClassCastException ex) {
            return Response.status(Response.Status.CONFLICT).build();
        }
    }

    /**
     * Schedules PDF signature verification on the default scheduler. The posted model goes
     * straight to the worker, and the Location is sign/pdf/verify/{sessionId}.
     */
    @POST
    @Path("pdf/verify")
    public Response verifyPdf(VerifyPdfInputModel input) {

        logger.info("verifyPdf()");

        VerifyPDFWorker worker = new VerifyPDFWorker(input);

        Scheduler scheduler = SchedulerManager.getDefault();

        String sessionId = scheduler.scheduleWorker(worker);

        UriBuilder ub = uriInfo.getAbsolutePathBuilder();
        URI uri = ub.replacePath("sign/pdf/verify").path(sessionId).build();

        return Response.created(uri).build();
    }

    /**
     * Fetches the VerifyPdfResponseModel from the default scheduler, which is where verifyPdf
     * scheduled the work.
     */
    @GET
    @Path("pdf/verify/{sessionId}")
    public Response getPdfVerificationResult(@PathParam("sessionId") String sessionId) {

        logger.info("getPdfVerificationResult(sessionId:{})", sessionId);

        Scheduler scheduler = SchedulerManager.getDefault();

        VerifyPdfResponseModel result = null;
        try {
            result = scheduler.getResult(sessionId, VerifyPdfResponseModel.class);

            scheduler.cleanupWorker(sessionId);

            return Response.ok().entity(result).build();

        } catch (OperationFailedException ex) {
            logger.error("Operation failed", ex);
            String message = "";

            if (ex.getLocalizedMessage() != null && !ex.getLocalizedMessage().isEmpty()) {
                message = ClientCardManager.exceptionBundle.getString(ex.getLocalizedMessage());
            } else {
                message = ex.getMessage();
            }
            return Response.status(Response.Status.BAD_REQUEST).header("error", message).build();

        } catch (InvalidPinException ex) {
            logger.error("Invalid pin", ex);
            return Response.status(Response.Status.UNAUTHORIZED).build();
        } catch (ClassCastException ex) {
            return Response.status(Response.Status.CONFLICT).build();
        }
    }

    /**
     * Schedules removal of a signature from a file on the default provider and scheduler. The
     * outcome is read from file/delete/{sessionId}.
     */
    @POST
    @Path("file/delete")
    public Response deleteSignatureFromFile(DeleteSignatureInputModel input) {

        logger.info("deleteSignatureFromFile()");

        DeleteSignatureWorker deleteSignatureWorker = new DeleteSignatureWorker(SecurityOperationsProviderManager.getDefault(), input);

        Scheduler scheduler = SchedulerManager.getDefault();
        String sessionId = scheduler.scheduleWorker(deleteSignatureWorker);

        UriBuilder ub = uriInfo.getAbsolutePathBuilder();
        URI uri = ub.replacePath("sign/file/delete").path(sessionId).build();

        return Response.created(uri).build();
    }

    /**
     * A finished deletion comes back as a XadesSignatureModelContainer, the same model the signing
     * and info endpoints return.
     */
    @GET
    @Path("file/delete/{sessionId}")
    public Response getSignatureDeleteResult(@PathParam("sessionId") String sessionId) {
        logger.info("getSignatureDeleteResult(sessionId:{})", sessionId);

        Scheduler scheduler = SchedulerManager.getDefault();

        XadesSignatureModelContainer result = null;
        try {
            result = scheduler.getResult(sessionId, XadesSignatureModelContainer.class);

            scheduler.cleanupWorker(sessionId);

            return Response.ok().entity(result).build();

        } catch (OperationFailedException ex) {
            logger.error("Operation failed", ex);
            String message = "";

            if (ex.getLocalizedMessage() != null && !ex.getLocalizedMessage().isEmpty()) {
                message = ClientCardManager.exceptionBundle.getString(ex.getLocalizedMessage());
            } else {
                message = ex.getMessage();
            }
            return Response.status(Response.Status.BAD_REQUEST).header("error", message).build();

        } catch (InvalidPinException ex) {
            logger.error("Invalid pin", ex);
            return Response.status(Response.Status.UNAUTHORIZED).build();
        } catch (ClassCastException ex) {
            return Response.status(Response.Status.CONFLICT).build();
        }
    }

    /**
     * Returns the XAdES container from a sign/file job directly as the entity, without reading the
     * file from disk. The "PKCS11" scheduler is used whatever the providerId is.
     */
    @GET
    @Path("file/{providerId}/{sessionId}")
    public Response getSignedFile(@PathParam("providerId") String providerId, @PathParam("sessionId") String sessionId, @DefaultValue("0") @QueryParam("keep_pin_session") String keepPinSession) {

        logger.info("getSignedFile(providerId:{},sessionId:{},keep_pin_session:{})", providerId, sessionId, keepPinSession);

        Scheduler scheduler = SchedulerManager.get("PKCS11");

        XadesSignatureModelContainer result = null;
        try {
            result = scheduler.getResult(sessionId, XadesSignatureModelContainer.class);

            scheduler.cleanupWorker(sessionId);

            Response.ResponseBuilder resp = Response.ok().entity(result);

            // Unlike getSignedData, the PIN session is cleared only after a successful fetch. The
            // value is trimmed first, and its default of "0" keeps the trim from meeting a null.
            if (!"1".equals(keepPinSession.trim())) {
                PinDistributor.get().clearPinSession(sessionId);
            }

            return resp.build();

        } catch (OperationFailedException ex) {
            logger.error("Operation failed", ex);
            String message = "";

            if (ex.getLocalizedMessage() != null && !ex.getLocalizedMessage().isEmpty()) {
                message = ClientCardManager.exceptionBundle.getString(ex.getLocalizedMessage());
            } else {
                message = ex.getMessage();
            }
            return Response.status(Response.Status.BAD_REQUEST).header("error", message).build();

        } catch (InvalidPinException ex) {
            logger.error("Invalid pin", ex);
            return Response.status(Response.Status.UNAUTHORIZED).build();
        } catch (ClassCastException ex) {
            return Response.status(Response.Status.CONFLICT).build();
        }
    }

    /**
     * Result URL for signData. Its two-segment template does not collide with the other GETs,
     * whose templates have three or four segments.
     */
    @GET
    @Path("{providerId}/{sessionId}")
    public Response getSignedDataBase64(@PathParam("providerId") String providerId, @PathParam("sessionId") String sessionId) {
        logger.info("getSignedDataBase64(providerId:{},sessionId:{})", providerId, sessionId);

        Scheduler scheduler = SchedulerManager.get("PKCS11");

        SignSimpleDataResponseModel result = null;
        try {
            // A session that was scheduled as a different worker type surfaces as the
            // ClassCastException branch and returns 409.
            result = scheduler.getResult(sessionId, SignSimpleDataResponseModel.class);

            scheduler.cleanupWorker(sessionId);

            return Response.ok().entity(result).build();

        } catch (OperationFailedException ex) {
            logger.error("Operation failed", ex);
            String message = "";

            if (ex.getLocalizedMessage() != null && !ex.getLocalizedMessage().isEmpty()) {
                message = ClientCardManager.exceptionBundle.getString(ex.getLocalizedMessage());
            } else {
                message = ex.getMessage();
            }
            return Response.status(Response.Status.BAD_REQUEST).header("error", message).build();

        } catch (InvalidPinException ex) {
            logger.error("Invalid pin", ex);
            return Response.status(Response.Status.UNAUTHORIZED).build();
        } catch (ClassCastException ex) {
            return Response.status(Response.Status.CONFLICT).build();
        }
    }

    /**
     * Preflight answer for POST sign/pdf.
     */
    @OPTIONS
    @Path("pdf")
    public Response postPdfOptions() {
        logger.info("postPdfOptions()");

        return Response.ok()
                .header("Access-Control-Allow-Origin", "*")
                .header("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
                .header("Access-Control-Allow-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Expose-Headers", "Origin, x-requested-with, content-type, accept, error, Location")
                .header("Access-Control-Max-Age", "0")
                .build();
    }

    /**
     * Schedules PAdES signing of a file already named in the posted model. It rejects a
     * non-matching Origin with 401 but lets a request with no Origin through. A null body or
     * missing certificate gives 400 before any worker is built. The Location
     * sign/pdf/PKCS11/{sessionId} is served by getSignedPdf.
     */
    @POST
    @Path("pdf")
    public Response signPdf(@Context HttpHeaders headers, SignPdfInputModel input, @QueryParam("use_pin_session") String usePinSession) {

        logger.info("HTTP signPdf(use_pin_session:{})", usePinSession);

        String origin = headers.getRequestHeaders().getFirst("Origin");
        // noneMatch on an empty allowed list is true, so with no patterns configured every request
        // that carries an Origin header is refused.
        if (origin != null && ApiServer.getAllowedUrlList().stream().noneMatch(origin::matches)) {
            return Response.status(Response.Status.UNAUTHORIZED).header("error", "Web site not authorized").build();
        }

        if (input == null) {
            logger.warn("input == null");
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        logger.info("getOriginalFile={}", input.getOriginalFile());
        CertificateModel cer = input.getCertificate();
        if (cer == null) {
            logger.warn("cer == null");
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        logger.info("getCertificate={}", cer);

        // The preview and signature settings are read at scheduling time, so later configuration
        // changes do not affect jobs already queued.
        DriversConfigurationPanel drvpanel = new DriversConfigurationPanel();
        boolean usePdfPreview = drvpanel.getPdfState();
        boolean signature = drvpanel.getSignature();

        SignPDFWorker worker = new SignPDFWorker(Single.appTempDir, input, usePdfPreview, signature);

        // A PIN session works as in signFile: an unknown session gives 410 Gone, and the stored
        // PIN is used only when the request PIN is missing or blank.
        if (usePinSession != null && !usePinSession.isEmpty()) {
            char[] oldPin = PinDistributor.get().getPinForSesssion(usePinSession);

            if (oldPin == null) {
                return Response.status(Response.Status.GONE).build();
            }

            if (input.getPin() == null || input.getPin().trim().isEmpty()) {
                input.setPin(new String(oldPin));
            }
        }

        String sessionId = SchedulerManager.get("PKCS11").scheduleWorker(worker);

        logger.info("schedule work sessionId=" + sessionId);

        UriBuilder ub = uriInfo.getAbsolutePathBuilder();
        URI uri = ub.replacePath("sign/pdf").path("PKCS11").path(sessionId).build();
        logger.info("uri=" + uri);

        return Response.created(uri).header("sessionId", sessionId).build();
    }

    /**
     * Returns the SignPdfResponseModel itself, including its save path, rather than the PDF bytes.
     * The caller must reach the output through that model.
     */
    @GET
    @Path("pdf/{providerId}/{sessionId}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response getSignedPdf(@PathParam("providerId") String providerId, @PathParam("sessionId") String sessionId, @DefaultValue("0") @QueryParam("keep_pin_session") String keepPinSession) {
        logger.info("getSignedPdf(providerId:{},sessionId:{},keep_pin_session:{})", providerId, sessionId, keepPinSession);

        Scheduler scheduler = SchedulerManager.get("PKCS11");

        SignPdfResponseModel result = null;
        try {
            result = scheduler.getResult(sessionId, SignPdfResponseModel.class);

            scheduler.cleanupWorker(sessionId);

            // The PIN session is cleared only on success and only when the trimmed flag is not
            // "1". A failed fetch keeps the session, so a retry can reuse it.
            if (!"1".equals(keepPinSession.trim())) {
                PinDistributor.get().clearPinSession(sessionId);
            }

            return Response.ok().entity(result).build();

        } catch (OperationFailedException ex) {
            logger.error("Operation failed", ex);
            String message = "";

            if (ex.getLocalizedMessage() != null && !ex.getLocalizedMessage().isEmpty()) {
                message = ClientCardManager.exceptionBundle.getString(ex.getLocalizedMessage());
            } else {
                message = ex.getMessage();
            }
            return Response.status(Response.Status.BAD_REQUEST).header("error", message).build();

        } catch (InvalidPinException ex) {
            logger.error("Invalid pin", ex);
            return Response.status(Response.Status.UNAUTHORIZED).build();
        } catch (ClassCastException ex) {
            return Response.status(Response.Status.CONFLICT).build();
        }
    }
}
