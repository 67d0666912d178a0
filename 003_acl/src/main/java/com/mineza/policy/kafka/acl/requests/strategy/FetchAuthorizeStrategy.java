/*
 * Checks READ access on each topic of a Kafka fetch request while keeping a per-connection copy of
 * the fetch session's topics, because incremental fetches carry only changes. authorize first
 * builds or updates that copy from the request and its forgotten topics, then tests each session
 * topic against the authorizations. If every session topic is denied it throws; if only some are,
 * it strips them from the request and registers a response action that adds per-partition
 * authorization errors for them. Every path that does not throw registers a response action that
 * drops session partitions whose response entry carries an error, so the stored copy follows what
 * the broker still serves.
 */
package com.mineza.policy.kafka.acl.requests.strategy;

import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.authorizer.Authorizer;
import com.mineza.policy.kafka.acl.configuration.Authorization;
import com.mineza.policy.kafka.acl.requests.helpers.TopicHelper;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.message.FetchRequestData;
import org.apache.kafka.common.message.FetchResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.FetchRequest;
import org.apache.kafka.common.requests.FetchResponse;
import org.apache.kafka.common.resource.ResourceType;

public class FetchAuthorizeStrategy implements AuthorizeStrategy<FetchRequest, FetchResponse> {

  /**
   * Connection-level attribute key; the value stored under it is the mutable list of session
   * topics, not the session id itself.
   */
  protected static final String ATTR_INTERNAL_KAFKA_FETCH_SESSION_ID = "internal_acl_kafka_fetch_session_id";

  @Override
  public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
    FetchRequest fetchRequest = castRequest(ctx);

    // Zero means the consumer is opening a new fetch session; any other value refers to the
    // session whose topic list was already stored on this connection.
    int requestSessionId = fetchRequest.data().sessionId();
    List<FetchRequestData.FetchTopic> sessionTopics = getOrInitSessionTopics(ctx, requestSessionId, fetchRequest);
    // Checked against the whole session list rather than the request, since an incremental request
    // may list only changed topics while the consumer keeps fetching the rest.
    List<FetchRequestData.FetchTopic> unauthorizedTopics = getUnauthorizedTopics(ctx, authorizations, sessionTopics);
    if (!unauthorizedTopics.isEmpty()) {
      // Both lists keep session order, because the filter preserves it, so equality means every
      // session topic failed; e.g. session [a, b] with both denied gives [a, b], and the request
      // is rejected outright.
      if (sessionTopics.equals(unauthorizedTopics)) {
        // Every session topic is unauthorized.
        // Drop them from the session and send an error message
        unauthorizedTopics.forEach(unauthorizedTopic -> removeUnauthorizedTopic(unauthorizedTopic, sessionTopics));
        throw AclException.create(
          Errors.TOPIC_AUTHORIZATION_FAILED,
          unauthorizedTopics.stream().map(FetchRequestData.FetchTopic::topic).toList()
        );
      }
      // We can remove unauthorized topics from request. They are matched by topic, as the session
      // copy may hold more partitions than the request entry.
      unauthorizedTopics.forEach(unauthorizedTopic -> removeUnauthorizedTopic(unauthorizedTopic, fetchRequest.data().topics()));

      // Flags the request as modified after the denied topics were removed from it.
      ctx.request().notifyChange();
      // The error entries are built from the session copies, so a topic that the incremental
      // request omitted still gets one error per partition held in the session.
      ctx.addActionOnResponse(responseCtx ->
          Completable.fromRunnable(() -> {
            FetchResponse response = castResponse(responseCtx);

            List<FetchResponseData.FetchableTopicResponse> unauthorizedFetchableTopicResponses = unauthorizedTopics
              .stream()
              .map(fetchTopic -> {
                FetchResponseData.FetchableTopicResponse fetchableTopicResponse = new FetchResponseData.FetchableTopicResponse();
                List<FetchResponseData.PartitionData> partitions = fetchTopic
                  .partitions()
                  .stream()
                  .map(fetchPartition -> {
                    FetchResponseData.PartitionData partitionData = new FetchResponseData.PartitionData();
                    partitionData.setErrorCode(Errors.TOPIC_AUTHORIZATION_FAILED.code());
                    partitionData.setPartitionIndex(fetchPartition.partition());
                    return partitionData;
                  })
                  .toList();
                fetchableTopicResponse.setTopic(fetchTopic.topic());
                // Name and id are both copied from the session entry, whichever of the two it
                // holds.
                fetchableTopicResponse.setTopicId(fetchTopic.topicId());
                fetchableTopicResponse.setPartitions(partitions);
                return fetchableTopicResponse;
              })
              .toList();

            // Report the removed topics back to the consumer with an authorization error
            response.data().responses().addAll(unauthorizedFetchableTopicResponses);
            responseCtx.response().notifyChange();
            // Runs after the error entries are appended, so the denied topics' partitions carry
            // TOPIC_AUTHORIZATION_FAILED and are pruned from the session as well.
            updateSessionWithResponseTopics(responseCtx, sessionTopics);
          })
        );
    } else {
      // Even when every topic is allowed, the session copy is still pruned of partitions the
      // broker answered with an error.
      ctx.addActionOnResponse(responseCtx -> Completable.fromRunnable(() -> updateSessionWithResponseTopics(responseCtx, sessionTopics))
        );
    }
  }

  /**
   * Resolves each topic's name through TopicHelper from its name or id and keeps, in input order,
   * those lacking READ on that topic; an empty input gives an empty list.
   */
  private static List<FetchRequestData.FetchTopic> getUnauthorizedTopics(
    KafkaExecutionContext ctx,
    List<Authorization> authorizations,
    List<FetchRequestData.FetchTopic> fetchTopics
  ) {
    return fetchTopics
      .stream()
      .filter(fetchTopic ->
        !Authorizer.isAuthorized(
          authorizations,
          Action.create(
            AclOperation.READ,
            ResourceType.TOPIC,
            TopicHelper.getTopicName(fetchTopic.topic(), fetchTopic.topicId(), ctx)
          ),
          ctx
        )
      )
      .toList();
  }

  /**
   * If the consumer is creating the session, we use the request topics.
   * Otherwise, the consumer is using incrementalFetchBuilder and only send the changes, we have to use the session to get the topic list.
   */
  private static List<FetchRequestData.FetchTopic> getOrInitSessionTopics(
    KafkaExecutionContext ctx,
    int requestSessionId,
    FetchRequest fetchRequest
  ) throws AclException {
    List<FetchRequestData.FetchTopic> sessionTopics;
    if (requestSessionId == 0) {
      // Consumer is trying to create a session
      // Do not take the request topic ref
      sessionTopics = new ArrayList<>(fetchRequest.data().topics().stream().map(FetchRequestData.FetchTopic::duplicate).toList());
      // Stored on the connection so later incremental requests with a non-zero id find this list;
      // a new session request replaces any list stored earlier.
      ctx.connectionContext().setInternalAttribute(ATTR_INTERNAL_KAFKA_FETCH_SESSION_ID, sessionTopics);
    } else {
      // The list is found by connection alone; the session id value is used only in the error
      // message when nothing is stored.
      sessionTopics = ctx.connectionContext().getInternalAttribute(ATTR_INTERNAL_KAFKA_FETCH_SESSION_ID);
      if (sessionTopics == null) {
        throw AclException.create(Errors.FETCH_SESSION_ID_NOT_FOUND, "" + requestSessionId);
      }
      // Forgotten topics are dropped before the request topics are merged, so a topic both
      // forgotten and re-listed ends up present with the request's partitions.
      List<FetchRequestData.ForgottenTopic> requestedForgottenTopics = fetchRequest.data().forgottenTopicsData();
      if (requestedForgottenTopics != null) {
        requestedForgottenTopics.forEach(forgottenTopic -> removeForgottenTopicFromSession(forgottenTopic, sessionTopics));
      }
      updateSessionWithRequestTopics(fetchRequest, sessionTopics);
    }
    return sessionTopics;
  }

  private static void updateSessionWithRequestTopics(FetchRequest fetchRequest, List<FetchRequestData.FetchTopic> sessionTopics) {
    fetchRequest.data().topics().forEach(requestedFetchTopic -> updateSessionWithRequestTopic(requestedFetchTopic, sessionTopics));
  }

  private static boolean isSameTopic(
    FetchResponseData.FetchableTopicResponse fetchableTopicResponse,
    FetchRequestData.FetchTopic fetchTopic
  ) {
    // Two topics match when either their non-zero ids or their non-empty names are equal, covering
    // requests that identify topics by id or by name.
    return (
      isSameTopicUuid(fetchTopic.topicId(), fetchableTopicResponse.topicId()) ||
      isSameTopicName(fetchTopic.topic(), fetchableTopicResponse.topic())
    );
  }

  /**
   * Reads the response through the context, so error entries appended by the partial-denial action
   * are seen, and prunes the session for each topic response.
   */
  private static void updateSessionWithResponseTopics(KafkaExecutionContext ctx, List<FetchRequestData.FetchTopic> sessionTopics) {
    FetchResponse response = ctx.response().delegate();
    response
      .data()
      .responses()
      .forEach(fetchableTopicResponse -> updateSessionWithResponseTopic(sessionTopics, fetchableTopicResponse));
  }

  /**
   * Removes every entry that matches by non-zero id or non-empty name, so a topic listed twice is
   * removed both times.
   */
  private void removeUnauthorizedTopic(
    FetchRequestData.FetchTopic unauthorizedTopic,
    List<FetchRequestData.FetchTopic> topics
  ) {
    topics.removeIf(topic -> isSameTopic(unauthorizedTopic, topic));
  }

  private static void removeForgottenTopicFromSession(
    FetchRequestData.ForgottenTopic forgottenTopic,
    List<FetchRequestData.FetchTopic> sessionTopics
  ) {
    sessionTopics.removeIf(sessionTopic -> isSameTopic(forgottenTopic, sessionTopic));
  }

  /**
   * For the first matching session topic, each requested partition replaces any with the same
   * index or is appended; e.g. session partitions [0, 1] and request [1, 2] give [0, 1 from the
   * request, 2]. With no match, the request's own topic object is added to the session.
   */
  private static void updateSessionWithRequestTopic(
    FetchRequestData.FetchTopic requestedFetchTopic,
    List<FetchRequestData.FetchTopic> sessionTopics
  ) {
    boolean found = false;
    for (FetchRequestData.FetchTopic sessionTopic : sessionTopics) {
      if (isSameTopic(sessionTopic, requestedFetchTopic)) {
        requestedFetchTopic
          .partitions()
          .forEach(requestedPartition -> {
            sessionTopic.partitions().removeIf(fetchPartition -> fetchPartition.partition() == requestedPartition.partition());
            sessionTopic.partitions().add(requestedPartition);
          });
        found = true;
        break;
      }
    }
    if (!found) {
      sessionTopics.add(requestedFetchTopic);
    }
  }

  /**
   * For each partition with a non-zero error code, removes that index from the first matching
   * session topic and drops the topic once it has no partitions; e.g. topic t with [0, 1] and an
   * error on 0 keeps [1], and a later error on 1 removes t.
   */
  private static void updateSessionWithResponseTopic(
    List<FetchRequestData.FetchTopic> sessionTopics,
    FetchResponseData.FetchableTopicResponse fetchableTopicResponse
  ) {
    for (FetchResponseData.PartitionData partition : fetchableTopicResponse.partitions()) {
      if (partition.errorCode() != Errors.NONE.code()) {
        Iterator<FetchRequestData.FetchTopic> it = sessionTopics.iterator();
        while (it.hasNext()) {
          FetchRequestData.FetchTopic sessionFetchTopic = it.next();
          if (isSameTopic(fetchableTopicResponse, sessionFetchTopic)) {
            sessionFetchTopic.partitions().removeIf(p -> p.partition() == partition.partitionIndex());
            if (sessionFetchTopic.partitions().isEmpty()) {
              it.remove();
            }
            break;
          }
        }
      }
    }
  }

  private static boolean isSameTopic(FetchRequestData.ForgottenTopic forgottenTopic, FetchRequestData.FetchTopic fetchTopic) {
    return isSameTopicUuid(fetchTopic.topicId(), forgottenTopic.topicId()) || isSameTopicName(fetchTopic.topic(), forgottenTopic.topic());
  }

  private static boolean isSameTopic(FetchRequestData.FetchTopic topic, FetchRequestData.FetchTopic other) {
    return isSameTopicUuid(topic.topicId(), other.topicId()) || isSameTopicName(topic.topic(), other.topic());
  }

  /**
   * A null id or Uuid.ZERO_UUID never matches, even another zero id, so topics named only by
   * string fall through to the name check.
   */
  private static boolean isSameTopicUuid(Uuid topicId, Uuid other) {
    return topicId != null && !Uuid.ZERO_UUID.equals(topicId) && topicId.equals(other);
  }

  private static boolean isSameTopicName(String topicName, String other) {
    // From v13 topics are named by id and every name is empty, so an empty name must never match.
    return topicName != null && !topicName.isEmpty() && topicName.equals(other);
  }
}
