/*
 * Apollo GraphQL mutation that sends an AppInstallationShortInput as $input to
 * updateAppInstallation. It reads back the installation's typename, id, optional push ARN and
 * device name. The client takes the query text from queryDocument and the variables from
 * Variables, whose marshaller writes the input object under "input". The reply is parsed by
 * Data.Mapper, which hands the nested object to UpdateAppInstallation.Mapper. Both the constructor
 * and the Builder require a non-null input, and the held values are never reassigned after
 * construction.
 */
package com.amazonaws.amplify.generated.graphql;

import com.apollographql.apollo.api.InputFieldMarshaller;
import com.apollographql.apollo.api.InputFieldWriter;
import com.apollographql.apollo.api.Mutation;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.OperationName;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.ResponseFieldMapper;
import com.apollographql.apollo.api.ResponseReader;
import com.apollographql.apollo.api.internal.UnmodifiableMapBuilder;
import com.apollographql.apollo.api.internal.Utils;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import type.AppInstallationShortInput;

public final class UpdateAppInstallationMutation implements Mutation<UpdateAppInstallationMutation.Data, UpdateAppInstallationMutation.Data, UpdateAppInstallationMutation.Variables> {
  /**
   * The selection set has to match UpdateAppInstallation.$responseFields entry for entry.
   */
  public static final String OPERATION_DEFINITION = "mutation UpdateAppInstallation($input: AppInstallationShortInput!) {\n"
      + "  updateAppInstallation(input: $input) {\n"
      + "    __typename\n"
      + "    appInstallationId\n"
      + "    activePushARN\n"
      + "    deviceName\n"
      + "  }\n"
      + "}";

  /**
   * queryDocument sends this text; the operation uses no fragments, so nothing is appended to the
   * definition.
   */
  public static final String QUERY_DOCUMENT = OPERATION_DEFINITION;

  private final Variables variables;

  public UpdateAppInstallationMutation(@Nonnull AppInstallationShortInput input) {
    // Rejects a null input when the mutation is created, not later when the variables are
    // marshalled.
    Utils.checkNotNull(input, "input == null");
    this.variables = new Variables(input);
  }

  @Override
  public String operationId() {
    // SHA-256 of OPERATION_DEFINITION.
    return "a4a767b0d5730ae487c8796b7c6d23d7c24f894bb8a29a6252855addc988028b";
  }

  @Override
  public String queryDocument() {
    return QUERY_DOCUMENT;
  }

  @Override
  public Data wrapData(Data data) {
    // Data is both the raw and the wrapped type, so it is passed through unchanged.
    return data;
  }

  @Override
  public Variables variables() {
    return this.variables;
  }

  @Override
  public ResponseFieldMapper<Data> responseFieldMapper() {
    // Returns a new mapper on each call. Its only field is the nested object's mapper.
    return new Data.Mapper();
  }

  @Override
  public OperationName name() {
    return OPERATION_NAME;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    /**
     * Stays null until input() is called, and build checks it.
     */
    @Nonnull private AppInstallationShortInput input;

    Builder() {
    }

    public Builder input(@Nonnull AppInstallationShortInput input) {
      this.input = input;
      return this;
    }

    public UpdateAppInstallationMutation build() {
      Utils.checkNotNull(input, "input == null");
      return new UpdateAppInstallationMutation(input);
    }
  }

  public static final class Variables extends Operation.Variables {
    /**
     * Insertion-ordered map behind valueMap(). It is transient, so Java serialization of the
     * variables skips it.
     */
    private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

    @Nonnull private final AppInstallationShortInput input;

    Variables(@Nonnull AppInstallationShortInput input) {
      this.input = input;
      this.valueMap.put("input", input);
    }

    @Nonnull public AppInstallationShortInput input() {
      return input;
    }

    @Override
    public Map<String, Object> valueMap() {
      // A read-only view over the map, which is filled once in the constructor.
      return Collections.unmodifiableMap(valueMap);
    }

    @Override
    public InputFieldMarshaller marshaller() {
      return new InputFieldMarshaller() {
        @Override
        public void marshal(InputFieldWriter writer) throws IOException {
          // The input object writes its own fields through its marshaller, nested under the
          // "input" key that $input refers to.
          writer.writeObject("input", input.marshaller());
        }
      };
    }
  }

  /**
   * Data from the response after executing this GraphQL operation
   */
  public static class Data implements Operation.Data {
    /**
     * One field, updateAppInstallation, whose input argument refers to the $input variable. The
     * true flag marks the result as optional.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forObject("updateAppInstallation", "updateAppInstallation", new UnmodifiableMapBuilder<String, Object>(1)
        .put("input", new UnmodifiableMapBuilder<String, Object>(2)
          .put("kind", "Variable")
          .put("variableName", "input")
        .build())
      .build(), true, Collections.<ResponseField.Condition>emptyList())
    };

    /**
     * Holds whatever the mapper read for the mutation field, which may be null.
     */
    @Nullable final UpdateAppInstallation updateAppInstallation;

    public Data(@Nullable UpdateAppInstallation updateAppInstallation) {
      this.updateAppInstallation = updateAppInstallation;
    }

    public @Nullable UpdateAppInstallation updateAppInstallation() {
      return this.updateAppInstallation;
    }

    public static final class Mapper implements ResponseFieldMapper<Data> {
      final UpdateAppInstallation.Mapper updateAppInstallationFieldMapper = new UpdateAppInstallation.Mapper();

      @Override
      public Data map(ResponseReader reader) {
        // The nested object is parsed by the shared field mapper, through a reader scoped to that
        // object.
        final UpdateAppInstallation updateAppInstallation = reader.<UpdateAppInstallation>readObject($responseFields[0], new ResponseReader.ObjectReader<UpdateAppInstallation>() {
          @Override
          public UpdateAppInstallation read(ResponseReader reader) {
            return updateAppInstallationFieldMapper.map(reader);
          }
        });
        return new Data(updateAppInstallation);
      }
    }
  }

  public static class UpdateAppInstallation {
    /**
     * Mapper reads these entries by index 0 to 3, so their order and names must match the
     * selection set in OPERATION_DEFINITION. Only activePushARN is optional.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("appInstallationId", "appInstallationId", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("activePushARN", "activePushARN", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("deviceName", "deviceName", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    @Nonnull final String __typename;

    @Nonnull final String appInstallationId;

    @Nullable final String activePushARN;

    @Nonnull final String deviceName;

    public UpdateAppInstallation(@Nonnull String __typename, @Nonnull String appInstallationId,
        @Nullable String activePushARN, @Nonnull String deviceName) {
      // Each required field is checked here, so a response missing one throws instead of yielding
      // a half-built object.
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.appInstallationId = Utils.checkNotNull(appInstallationId, "appInstallationId == null");
      this.activePushARN = activePushARN;
      this.deviceName = Utils.checkNotNull(deviceName, "deviceName == null");
    }

    @Nonnull public String __typename() {
      return this.__typename;
    }

    @Nonnull public String appInstallationId() {
      return this.appInstallationId;
    }

    public @Nullable String activePushARN() {
      return this.activePushARN;
    }

    @Nonnull public String deviceName() {
      return this.deviceName;
    }

    public static final class Mapper implements ResponseFieldMapper<UpdateAppInstallation> {
      @Override
      public UpdateAppInstallation map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        final String appInstallationId = reader.readString($responseFields[1]);
        // This one may be null; the other three reads must be non-null or the constructor throws.
        final String activePushARN = reader.readString($responseFields[2]);
        final String deviceName = reader.readString($responseFields[3]);
        return new UpdateAppInstallation(__typename, appInstallationId, activePushARN, deviceName);
      }
    }
  }

  /**
   * The name reported by name(); it matches the operation name in OPERATION_DEFINITION.
   */
  private static final OperationName OPERATION_NAME = new OperationName() {
    @Override
    public String name() {
      return "UpdateAppInstallation";
    }
  };
}
