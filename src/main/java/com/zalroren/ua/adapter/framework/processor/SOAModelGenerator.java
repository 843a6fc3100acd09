/*
 * Builds the request and response objects for a call from its mapping description, handling only
 * BOMappingDescription. buildSOARequest transforms the raw payload with the mapping file, turns
 * the result into a business object and wraps it in an SOABORequest. buildSOAResponse then derives
 * an SOABOResponse from that request. The request must therefore be built first, because the
 * response reads the business object and transform from it.
 */
package com.zalroren.ua.adapter.framework.processor;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.soa.message.castormodels.base.BOMappingDescription;
import com.zalroren.soa.message.castormodels.base.MappingDescription;
import com.zalroren.ua.adapter.exceptions.BOException;
import com.zalroren.ua.adapter.exceptions.TransformException;
import com.zalroren.ua.adapter.framework.base.BusinessObject;
import com.zalroren.ua.adapter.framework.base.BusinessObjectHome;

public class SOAModelGenerator {

	public static SOARequest buildSOARequest(String objectOperation, MappingDescription mapDescript) throws TransformException, BOException {
		DebuggingLog.printInformation("SOAModelGenerator::buildSOARequest(..) ---------- START");
		SOARequest soaRequest = null;
		// Any other kind of mapping description leaves the result null.
		if (mapDescript instanceof BOMappingDescription) {
			soaRequest = buildSOABORequest(objectOperation, (BOMappingDescription) mapDescript);
		}
		DebuggingLog.printInformation("SOAModelGenerator::buildSOARequest(..) ---------- END");
		return soaRequest;
	}

	public static SOARequest buildSOABORequest(String objectOperation, BOMappingDescription boMapDescript) throws TransformException, BOException {
		String objectType = boMapDescript.getBOName();
		String operation = boMapDescript.getVerb();
		String tranformFile = boMapDescript.getMappingFile();

		// The mapping file drives the transform of the incoming objectOperation text, and its
		// output becomes the payload passed to BusinessObjectHome with the BO name and verb.
		String transformedData = TransformManager.transform(tranformFile, objectOperation);
		DebuggingLog.printInformation("SOAModelGenerator::buildSOARequest(..) - transformed payload:" + ResSystem.lineSeparator + transformedData);

		BusinessObject bo = BusinessObjectHome.createBusinessObject(objectType, operation, transformedData);
		SOABORequest request = new SOABORequest();
		// The key is the created object's type, not the mapping's BO name.
		request.setCustomerModelKey(bo.getObjectType());

		request.setTransform(tranformFile);
		request.setOperation(operation);
		request.setRequestObject(bo);
		request.setRequestURI(boMapDescript.getReqURI());
		return request;
	}

	public static SOAResponse buildSOAResponse(SOARequest soaRequest, MappingDescription mapDescript) {
		DebuggingLog.printInformation("SOAModelGenerator::buildSOAResponse(..) ---------- START");
		SOAResponse soaResponse = null;
		if (mapDescript instanceof BOMappingDescription) {
			soaResponse = buildSOABOResponse(soaRequest, (BOMappingDescription) mapDescript);
		}
		DebuggingLog.printInformation("SOAModelGenerator::buildSOAResponse(..) ---------- END");
		return soaResponse;
	}

	public static SOAResponse buildSOABOResponse(SOARequest soaRequest, BOMappingDescription mapDescript) {
		// The cast requires a request built by buildSOABORequest.
		SOABORequest request = (SOABORequest) soaRequest;
		SOABOResponse response = new SOABOResponse();
		BusinessObject bo=request.getRequestObject();
		// The result type is looked up in the object's schema under the action named by its
		// operation.
		response.setResultType(bo.getXmlschema().getAction(bo.getOperation()).getResultType());
		response.setResponseObjClass(bo.getClass().getName());
		response.setTransform(request.getTransform());
		return response;
	}

}
