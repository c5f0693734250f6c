package com.valtarex.taf.plugin.discovery.handlers;

import com.valtarex.mtp.commons.json.MatchingUtility;
import com.valtarex.mtp.core.generic.handlers.OnBeforeCreate;
import com.valtarex.mtp.core.generic.handlers.OnBeforeUpdate;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.fasterxml.jackson.databind.JsonNode;

import org.springframework.http.HttpStatus;

/*
 *  This class provides a way to validate the addressConstraint field of
 *  discoveryconstraints before saving it into the database
 */
public class DiscoveryConstraintsHandler implements OnBeforeCreate, OnBeforeUpdate {

    /**
     *  Method to validate addressConstraint before saving discoveryconstraints
     *  @param jsonNode : discovery constraint whose addressConstraint is validated
     *  @return JsonNode : if addressConstraint is valid
     */
    @Override
    public JsonNode onBeforeCreate(JsonNode jsonNode) {
        // addressConstraint is passed as found, including null when the field is absent. Whether
        // that passes is decided by MatchingUtility.
        if (MatchingUtility.validatAddressConstraint(jsonNode.get("addressConstraint"))) {
            return jsonNode;
        } else {
            // A rejected constraint is not saved and gives 400. The whole constraint is passed as
            // the message argument.
            throw new MtpRuntimeException(
                    null,
                    HttpStatus.BAD_REQUEST,
                    "Invalid regex pattern ... {}",
                    jsonNode
            );
        }
    }


    /**
     *  Method to validate addressConstraint before updating discoveryconstraints
     *  @param jsonNode : discovery constraint whose addressConstraint is validated
     *  @return JsonNode : if addressConstraint is valid
     */
    @Override
    public JsonNode onBeforeUpdate(JsonNode jsonNode) {
        // This is the same check as on create, so an update cannot store a constraint that create
        // would refuse.
        if (MatchingUtility.validatAddressConstraint(jsonNode.get("addressConstraint"))) {
            return jsonNode;
        } else {
            throw new MtpRuntimeException(
                    null,
                    HttpStatus.BAD_REQUEST,
                    "Invalid regex pattern ... {}",
                    jsonNode
            );
        }
    }
}
