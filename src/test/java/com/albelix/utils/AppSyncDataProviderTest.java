/*
 * Creates a conversation through AppSyncDataProvider against a Backend answering its GraphQL
 * mutation. It checks the returned record, then checks that a second create with the same id is
 * rejected. setUp deletes the default Realm and clears AWS credentials, cached AppSync clients and
 * the configured user, and the test then starts the app to get an account and a member. The create
 * helper turns the callback API into a blocking call by polling with SignOutTest.await.
 */
package com.albelix.utils;

import static com.albelix.utils.SignOutTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.albelix.aws.AWSConfig;
import com.albelix.backend.Backend;
import com.albelix.backend.Launcher;
import com.albelix.config.Config;
import com.albelix.home.MainActivity;
import com.albelix.modal.AppUser;
import com.amazonaws.amplify.generated.graphql.CreateConversationMutation;
import com.apollographql.apollo.GraphQLCall;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.exception.ApolloException;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import type.CreateConversationInput;

@RunWith(RobolectricTestRunner.class)
public class AppSyncDataProviderTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // No local Realm data, credentials, AppSync clients or user carry over into this test.
        Realm.deleteRealm(new RealmConfiguration.Builder().build());
        AWSConfig.getInstance().clearCredentials();
        AppSyncClientFactory.clear();
        Config.getInstance().clearUser();
        backend = Backend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void createdConversationComesBackWithItsIdAndIsStored() throws Exception {
        // The app must be started first, because the input reads the current account id and the
        // signed-in user's member id.
        Launcher.startApp(backend, MainActivity.class.getName(), false);
        CreateConversationInput input = CreateConversationInput.builder()
                .id("conversation-1")
                .accountId(Config.getCurrentAccountId())
                .name("Personal training")
                .description("Questions about your plan")
                .adminUsers(Collections.singletonList(AppUser.getMFUserForCurrentAccount().getMemberId()))
                .build();

        Response<CreateConversationMutation.Data> created = create(input);
        // The error list is passed as the message, so a failure shows what the server returned.
        assertTrue(created.errors().toString(), created.errors().isEmpty());
        assertEquals("conversation-1", created.data().createConversation().id());
        assertEquals("Questions about your plan", created.data().createConversation().description());
        // A newly created conversation comes back with deleted set to false.
        assertEquals(Boolean.FALSE, created.data().createConversation().deleted());

        // The stand-in keeps it: the same id cannot be created twice.
        Response<CreateConversationMutation.Data> again = create(input);
        // The repeated create still reaches onResponse, but with one error and a null
        // conversation.
        assertEquals(1, again.errors().size());
        assertNull(again.data().createConversation());
    }

    private static Response<CreateConversationMutation.Data> create(CreateConversationInput input) throws Exception {
        // This holds either the Response or the ApolloException, whichever callback runs.
        final AtomicReference<Object> answer = new AtomicReference<>();
        AppSyncDataProvider.createConversation(input, new GraphQLCall.Callback<CreateConversationMutation.Data>() {
            @Override
            public void onResponse(Response<CreateConversationMutation.Data> response) {
                answer.set(response);
            }

            @Override
            public void onFailure(ApolloException e) {
                answer.set(e);
            }
        });
        // await idles the main looper until a callback has stored something, and fails after 20
        // seconds.
        await(() -> answer.get() != null);
        // A failure is rethrown, so the test reports the Apollo error rather than a
        // ClassCastException.
        if (answer.get() instanceof ApolloException) {
            throw (ApolloException) answer.get();
        }
        // Any other stored value is the Response passed to onResponse.
        @SuppressWarnings("unchecked")
        Response<CreateConversationMutation.Data> response = (Response<CreateConversationMutation.Data>) answer.get();
        return response;
    }
}
