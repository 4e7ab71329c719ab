/*
 * Moves MineColonies citizens between floors on Create elevators by taking over their movement.
 * Each server entity tick enters onEntityTick, which either advances a citizen's TravelSession
 * through walking to an entry lobby, queueing, waiting, pressing the Contraption Controls, riding
 * and stepping off, or, every five ticks, reads the citizen's navigation goal and asks
 * ElevatorNetwork for a route. Sessions, per-contact queues and elevator claims sit in static maps
 * shared by all citizens, and a copy of each session is saved on the citizen so it can be resumed.
 * Failures replan with the failed elevator excluded, up to three times, then hand the citizen
 * back.
 */
package dev.zenvetia;

import com.mojang.logging.LogUtils;
import com.simibubi.create.AllSoundEvents;
import com.simibubi.create.api.behaviour.interaction.MovingInteractionBehaviour;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.actors.contraptionControls.ContraptionControlsBlock;
import com.simibubi.create.content.contraptions.actors.contraptionControls.ContraptionControlsMovement;
import com.simibubi.create.content.contraptions.actors.contraptionControls.ContraptionControlsMovingInteraction;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.content.contraptions.elevator.ElevatorColumn;
import com.simibubi.create.content.contraptions.elevator.ElevatorContactBlock;
import com.simibubi.create.content.contraptions.elevator.ElevatorContraption;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.createmod.catnip.data.IntAttached;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.apache.commons.lang3.tuple.MutablePair;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * All state is static, so every citizen in every server level shares one set of sessions, queues
 * and elevator claims, keyed by citizen UUID and elevator key.
 */
public final class ElevatorTravelManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Discovery runs only when the citizen's own tickCount is a multiple of 5, so a citizen
     * without a journey is polled once every five of its ticks.
     */
    private static final int DISCOVERY_INTERVAL = 5;
    /**
     * Minimum vertical gap for an elevator trip: a citizen at Y 64 heading to Y 66 (gap 2) is
     * ignored, while one heading to Y 67 (gap 3) is routed.
     */
    private static final int MIN_VERTICAL_ROUTE = 3;
    /**
     * While walking, a fresh path is requested every 80 stage ticks; in WALK_TO_ENTRY only when
     * the current path has ended, in QUEUE also while one is running.
     */
    private static final int WALK_REISSUE_INTERVAL = 80;
    /**
     * Stage-tick limit for reaching the entry lobby or queue slot before an alternate lobby is
     * tried.
     */
    private static final int WALK_TIMEOUT = 800;
    /**
     * The first call is made just before entering WAIT_FOR_ELEVATOR; retries follow once
     * stageTicks reaches callAttempts × 200, so with three attempts the calls land at stage ticks
     * 0, 200 and 400.
     */
    private static final int CALL_RETRY_INTERVAL = 200;
    private static final int MAX_CALL_ATTEMPTS = 3;
    /**
     * After 720 stage ticks of waiting, which is 320 ticks after the last retry at 400, the leg is
     * replanned.
     */
    private static final int WAIT_TIMEOUT = 720;
    // Ticks spent moving to the controls, and ticks before the controls are pressed.
    private static final int CONTROL_APPROACH_TICKS = 7;
    /**
     * Both are counted in stageTicks, which tickSession increments before the stage handler runs,
     * so the slide toward the controls completes on stage tick 7 and the press is attempted from
     * stage tick 13 on.
     */
    private static final int CONTROL_PRESS_DELAY = 13;
    /**
     * Stage-tick limit for a ride, counted from when the leader enters RIDE or a follower enters
     * RIDE_FOLLOWER.
     */
    private static final int RIDE_TIMEOUT = 1_800;
    /**
     * Limit on totalTicks for the whole session across all legs and replans; exceeding it hands
     * the citizen back to its own AI.
     */
    private static final int TOTAL_TIMEOUT = 6_000;
    /**
     * replan abandons once replans has reached 3; recovery from saved data also counts as one
     * replan.
     */
    private static final int MAX_REPLANS = 3;
    /**
     * Upper bound on citizens boarded per cabin trip, leader included; the number of distinct safe
     * spots found can lower it further.
     */
    private static final int GROUP_CAPACITY = 4;
    /**
     * Squared distances, so comparisons skip a square root: a citizen joins the queue within 8
     * blocks of the entry lobby, counts as at its slot within 1.7 blocks (1.7² = 2.89), and may
     * board with the leader only within 10 blocks of the entry lobby.
     */
    private static final double QUEUE_JOIN_DISTANCE_SQ = 8.0 * 8.0;
    private static final double QUEUE_ARRIVAL_DISTANCE_SQ = 1.7 * 1.7;
    /**
     * Allowed gap in blocks between the cabin's contact height and a contact's Y before the cabin
     * counts as aligned with it.
     */
    private static final double ELEVATOR_Y_EPSILON = 0.22;
    private static final double GROUP_BOARD_DISTANCE_SQ = 10.0 * 10.0;
    /**
     * Key of the compound saved in the citizen's persistent data; its presence without a live
     * session triggers recovery.
     */
    private static final String PERSISTENT_TAG = "ZenveTiaJourney";

    /**
     * Field names tried in order on the navigator's class and its superclasses; the first name
     * found anywhere in that chain decides where the destination is read from.
     */
    private static final String[] DESTINATION_FIELD_NAMES = {
            "originalDestination", "destinationPos", "destination",
            "desiredPos", "targetPos", "safeDestinationPos"
    };
    /**
     * Zero-argument getter names, tried the same way when the field gives nothing usable.
     */
    private static final String[] DESTINATION_GETTER_NAMES = {
            "getOriginalDestination", "getDestinationPos", "getDestination",
            "getDesiredPos", "getSafeDestination"
    };

    /**
     * Live journeys by citizen UUID; a citizen with an entry here is driven by tickSession instead
     * of discovery.
     */
    private static final Map<UUID, TravelSession> SESSIONS = new HashMap<>();
    /**
     * Waiting lines per elevator and entry contact; LinkedHashSet keeps arrival order and ignores
     * a repeated add, so a citizen that joins twice keeps its first place.
     */
    private static final Map<QueueKey, LinkedHashSet<UUID>> QUEUES = new HashMap<>();
    // The group leader currently holding each elevator; followers ride under the leader's claim.
    private static final Map<ElevatorNetwork.ElevatorKey, UUID> ACTIVE_RIDES = new HashMap<>();

    /**
     * Reflection lookups cached per runtime class, including Optional.empty for lookups that
     * failed, so a missing member is searched for only once per class. These are plain HashMaps
     * with no locking; every access runs from onEntityTick.
     */
    private static final Map<Class<?>, Optional<Field>> DESTINATION_FIELDS = new HashMap<>();
    private static final Map<Class<?>, Optional<Method>> DESTINATION_GETTERS = new HashMap<>();
    private static final Map<Class<?>, Optional<Method>> CITIZEN_AI_GETTERS = new HashMap<>();
    private static final Map<Class<?>, Optional<Method>> AI_DELAY_SETTERS = new HashMap<>();
    private static final Map<Class<?>, Optional<Method>> CITIZEN_DATA_GETTERS = new HashMap<>();
    private static final Map<Class<?>, Optional<Method>> JOB_GETTERS = new HashMap<>();
    private static final Map<Class<?>, Optional<Method>> WORKER_AI_GETTERS = new HashMap<>();
    private static final Map<Class<?>, Optional<Method>> WORKER_DELAY_SETTERS = new HashMap<>();
    private static final Map<Class<?>, Optional<Method>> NAVIGATOR_PAUSE_SETTERS = new HashMap<>();

    private ElevatorTravelManager() {}

    /**
     * Runs after each tick of any entity. Only MineColonies citizen mobs in a server level are
     * handled; a citizen with a session is always ticked, even when dead, so its session can be
     * abandoned, and otherwise a saved journey is recovered before any new route is sought.
     */
    public static void onEntityTick(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof Mob mob) || !(mob.level() instanceof ServerLevel level) || !isMineColoniesCitizen(mob)) {
            return;
        }

        TravelSession session = SESSIONS.get(mob.getUUID());
        if (session != null) {
            tickSession(level, mob, session);
            return;
        }
        // Dead or removed citizens without a session are never started on a journey.
        if (!mob.isAlive() || mob.isRemoved()) {
            return;
        }
        if (hasPersistedJourney(mob)) {
            recoverPersistedJourney(level, mob);
            return;
        }
        if (mob.tickCount % DISCOVERY_INTERVAL != 0) {
            return;
        }

        // A null destination, or one fewer than MIN_VERTICAL_ROUTE blocks above or below the
        // citizen, leaves the citizen to its own navigation.
        BlockPos finalDestination = readMineColoniesDestination(mob);
        if (finalDestination == null || Math.abs(finalDestination.getY() - mob.blockPosition().getY()) < MIN_VERTICAL_ROUTE) {
            return;
        }
        // A fresh journey starts with no replans used and no elevators excluded.
        tryStartJourney(level, mob, finalDestination, 0, Set.of(), false);
    }

    /**
     * Searches a route from the citizen's block to finalDestination, skipping excluded elevators
     * and weighting by queueLoad. A found route is taken when ElevatorNetwork prefers it over
     * walking, or always when recovery is set; a recovery that finds no route sends the citizen
     * toward its destination and clears the saved journey. Outside recovery, finding no route
     * changes nothing, and discovery tries again on a later tick.
     */
    private static void tryStartJourney(ServerLevel level, Mob mob, BlockPos finalDestination, int replans,
            Set<ElevatorNetwork.ElevatorKey> excluded, boolean recovery) {
        ElevatorNetwork.RouteSearch search = ElevatorNetwork.findRoute(
                level, mob, mob.blockPosition(), finalDestination, excluded, ElevatorTravelManager::queueLoad);
        ElevatorNetwork.Route route = search.route();
        boolean preferElevator = route != null && (recovery || ElevatorNetwork.shouldPreferElevator(
                level, mob, mob.blockPosition(), finalDestination, route));
        // The search diagnostic is reported whether or not the elevator is chosen, tagged with the
        // decision when a route exists.
        String decision = route == null
                ? search.diagnostic()
                : search.diagnostic() + (preferElevator ? " | SELECTED ELEVATOR ROUTE" : " | KEPT SUPPORTED WALKING ROUTE");
        ZenveTiaDebug.reportRouteSearch(level, mob, finalDestination, decision);
        if (route != null && preferElevator) {
            // The AI is delayed, the navigator pause cleared and the current path stopped before
            // the session exists, so the next move the citizen gets is the walk to the lobby.
            suspendMineColoniesAI(mob);
            pauseMineColoniesNavigator(mob, 0);
            mob.getNavigation().stop();
            TravelSession session = new TravelSession(
                    route, finalDestination, mob.isNoGravity(), replans, excluded);
            SESSIONS.put(mob.getUUID(), session);
            persistSession(mob, session);
            ElevatorNetwork.RouteLeg leg = session.currentLeg();
            // A citizen standing over a block with no collision shape is first moved to a nearby
            // safe lobby, if ElevatorNetwork returns one.
            if (isUnsafeNear(level, mob)) {
                BlockPos rescue = ElevatorNetwork.nearestSafeLobby(level, mob.blockPosition(), 8.0);
                if (rescue != null) {
                    teleportToBlock(mob, rescue);
                }
            }
            // The move is issued with the navigator unpaused, then the navigator is paused for 40
            // ticks; the same issue-then-pause pair is used wherever a controlled walk starts.
            issueControlledMove(mob, leg.entryLobby(), 1.0);
            pauseMineColoniesNavigator(mob, 40);
            LOGGER.info("Colony Lifts: citizen {} started route with {} elevator leg(s): {}",
                    mob.getUUID(), route.legs().size(), search.diagnostic());
        } else if (recovery) {
            resumeToDestination(mob, finalDestination);
            clearPersistentJourney(mob);
        }
    }

    /**
     * Advances one session by one tick. Counters go up first, so a stage's first handled tick sees
     * stageTicks 1. The AI delay and navigator pause are refreshed to 40 every tick, so neither
     * runs out while the session lives, and the saved copy is rewritten every 20 total ticks.
     */
    private static void tickSession(ServerLevel level, Mob mob, TravelSession session) {
        session.totalTicks++;
        session.stageTicks++;
        if (!mob.isAlive() || mob.isRemoved() || session.totalTicks > TOTAL_TIMEOUT) {
            abandonToMineColonies(mob, session, "journey timeout/entity removed");
            return;
        }
        suspendMineColoniesAI(mob);
        pauseMineColoniesNavigator(mob, 40);
        if (session.totalTicks % 20 == 0) {
            persistSession(mob, session);
        }

        ElevatorNetwork.RouteLeg leg = session.currentLeg();
        if (!sameDimension(level, leg.key())) {
            abandonToMineColonies(mob, session, "dimension changed");
            return;
        }
        // While the citizen is on the cabin, leg validity is not checked here; tickRide handles a
        // broken destination by diverting to an emergency contact instead of replanning from
        // mid-ride.
        boolean onElevator = session.stage == Stage.USE_CONTROLS
                || session.stage == Stage.RIDE
                || session.stage == Stage.RIDE_FOLLOWER;
        if (!onElevator && !ElevatorNetwork.isLegValid(level, leg)) {
            replan(level, mob, session, "contact/lobby changed or was broken", true);
            return;
        }
        ZenveTiaDebug.tickSession(level, mob, session.stage.name(),
                session.finalDestination, leg, session.legIndex + 1, session.route.legs().size(),
                queuePosition(session, mob.getUUID()));

        // Stage order: WALK_TO_ENTRY, QUEUE, WAIT_FOR_ELEVATOR, then USE_CONTROLS and RIDE for the
        // group leader or RIDE_FOLLOWER for the others.
        switch (session.stage) {
            case WALK_TO_ENTRY -> tickWalkToEntry(level, mob, session);
            case QUEUE -> tickQueue(level, mob, session);
            case WAIT_FOR_ELEVATOR -> tickWaitForElevator(level, mob, session);
            case USE_CONTROLS -> tickUseControls(level, mob, session);
            case RIDE -> tickRide(level, mob, session, true);
            case RIDE_FOLLOWER -> tickRide(level, mob, session, false);
        }
    }

    /**
     * Walks toward the entry lobby and joins the queue once within 8 blocks of it; from then on
     * the goal is the citizen's own queue slot rather than the lobby. Getting within 1.7 blocks of
     * the goal moves the session to QUEUE; after 800 stage ticks without arriving, an alternate
     * lobby beside the same contact is tried, and only when none is left is the leg replanned with
     * this elevator excluded.
     */
    private static void tickWalkToEntry(ServerLevel level, Mob mob, TravelSession session) {
        ElevatorNetwork.RouteLeg leg = session.currentLeg();
        BlockPos lobbyPos = leg.entryLobby();
        double lobbyDistanceSq = mob.distanceToSqr(
                lobbyPos.getX() + 0.5, lobbyPos.getY(), lobbyPos.getZ() + 0.5);
        if (lobbyDistanceSq <= QUEUE_JOIN_DISTANCE_SQ && session.queueKey == null) {
            joinQueue(session, mob.getUUID());
        }

        BlockPos target = session.queueKey == null ? leg.entryLobby() : queueSlot(level, session, mob.getUUID());
        double distanceSq = mob.distanceToSqr(target.getX() + 0.5, target.getY(), target.getZ() + 0.5);
        if (distanceSq <= QUEUE_ARRIVAL_DISTANCE_SQ) {
            mob.getNavigation().stop();
            session.setStage(Stage.QUEUE);
            return;
        }
        if (session.stageTicks > WALK_TIMEOUT) {
            if (tryAlternateEntryLobby(level, mob, session)) {
                return;
            }
            replan(level, mob, session, "could not walk to any safe lobby beside elevator Contact", true);
            return;
        }
        // Paths are re-requested only on every 80th stage tick and only once the previous path has
        // ended, so a running path is not interrupted.
        if (session.stageTicks % WALK_REISSUE_INTERVAL == 0 && mob.getNavigation().isDone()) {
            issueControlledMove(mob, target, 1.0);
            pauseMineColoniesNavigator(mob, 40);
        }
    }

    /**
     * Keeps the citizen in line and lets only the head of the queue claim the elevator. The queue
     * is pruned of dead or session-less citizens first, and a citizen no longer in its queue
     * re-enters at the back. The head claims ACTIVE_RIDES only if the elevator is free or already
     * its own, calls the cabin and moves to WAIT_FOR_ELEVATOR; everyone else just holds its slot.
     */
    private static void tickQueue(ServerLevel level, Mob mob, TravelSession session) {
        if (session.queueKey == null) {
            joinQueue(session, mob.getUUID());
        }
        if (session.queueKey == null) {
            replan(level, mob, session, "could not join elevator queue", true);
            return;
        }
        pruneQueue(level, session.queueKey);
        if (!queueContains(session.queueKey, mob.getUUID())) {
            session.queueKey = null;
            joinQueue(session, mob.getUUID());
            if (session.queueKey == null) {
                replan(level, mob, session, "could not rejoin elevator queue after reload", true);
                return;
            }
        }
        BlockPos slot = queueSlot(level, session, mob.getUUID());
        double distanceSq = mob.distanceToSqr(slot.getX() + 0.5, slot.getY(), slot.getZ() + 0.5);
        if (distanceSq > QUEUE_ARRIVAL_DISTANCE_SQ) {
            // Unlike the walk stage, a path is also re-issued every 80 ticks while one is running,
            // since queueSlot is recomputed each tick and the slot changes as the citizen moves up
            // the line.
            if (mob.getNavigation().isDone() || session.stageTicks % WALK_REISSUE_INTERVAL == 0) {
                issueControlledMove(mob, slot, 1.0);
                pauseMineColoniesNavigator(mob, 40);
            }
            return;
        }
        mob.getNavigation().stop();
        if (!isFirstInQueue(session.queueKey, mob.getUUID())) {
            return;
        }
        ElevatorNetwork.ElevatorKey key = session.currentLeg().key();
        // A claim left by a dead, removed or session-less leader is dropped first so it does not
        // keep blocking the elevator.
        pruneActiveRide(level, key);
        UUID active = ACTIVE_RIDES.get(key);
        if (active != null && !active.equals(mob.getUUID())) {
            return;
        }
        ACTIVE_RIDES.put(key, mob.getUUID());
        // callAttempts is reset before the first call, so the retry schedule in WAIT_FOR_ELEVATOR
        // starts from attempt 1.
        session.callAttempts = 0;
        callElevatorForSession(level, mob, session);
        session.setStage(Stage.WAIT_FOR_ELEVATOR);
    }

    /**
     * Holds the claiming citizen still until the cabin is at the entry contact. Losing the claim
     * sends it back to QUEUE; an arrived cabin triggers boarding of the whole group, and a failed
     * boarding replans with this elevator excluded.
     */
    private static void tickWaitForElevator(ServerLevel level, Mob mob, TravelSession session) {
        mob.getNavigation().stop();
        ElevatorNetwork.RouteLeg leg = session.currentLeg();
        UUID active = ACTIVE_RIDES.get(leg.key());
        if (active == null || !active.equals(mob.getUUID())) {
            session.setStage(Stage.QUEUE);
            return;
        }
        AbstractContraptionEntity elevator = findElevatorEntity(level, leg.coords());
        if (elevator != null && isElevatorAtContact(level, elevator, leg.entryContact())) {
            if (!boardWaitingGroup(level, mob, session, elevator)) {
                replan(level, mob, session, "elevator arrived but no safe cabin spot/Contraption Controls", true);
            }
            return;
        }

        // With callAttempts at 1 after the first call, the next call fires once stageTicks reaches
        // 200, the third once it reaches 400, and none after MAX_CALL_ATTEMPTS.
        if (session.callAttempts < MAX_CALL_ATTEMPTS
                && session.stageTicks >= session.callAttempts * CALL_RETRY_INTERVAL) {
            callElevatorForSession(level, mob, session);
        }
        if (session.stageTicks > WAIT_TIMEOUT) {
            replan(level, mob, session, "elevator did not arrive after retries", true);
        }
    }

    /**
     * The attempt is counted before calling, so the logged number starts at 1; the result is only
     * logged, and a call the column did not take still uses up an attempt.
     */
    private static void callElevatorForSession(ServerLevel level, Mob mob, TravelSession session) {
        session.callAttempts++;
        boolean accepted = callElevatorFromContact(level, mob, session.currentLeg().entryContact());
        LOGGER.info("Colony Lifts: citizen {} called elevator {} attempt {}/{} accepted={}",
                mob.getUUID(), session.currentLeg().key(), session.callAttempts, MAX_CALL_ATTEMPTS, accepted);
    }

    /**
     * Picks the group to board with the leader and places each on the cabin. Candidates come from
     * the front of the leader's queue in order and must be living mobs with a session in QUEUE
     * (the leader is exempt from the stage check) and the same destination contact. Mismatches
     * before the first candidate are skipped; after it, the first mismatch ends the group.
     * Example: queue [leader, B, C bound elsewhere, D] boards the leader and B, and D waits.
     */
    private static boolean boardWaitingGroup(ServerLevel level, Mob leader, TravelSession leaderSession,
            AbstractContraptionEntity elevatorEntity) {
        ElevatorControl control = findElevatorControl(elevatorEntity);
        if (control == null) {
            return false;
        }
        // Boarding needs at least one ride spot and a press spot near the controls; without
        // either, false is returned and the caller replans.
        List<BoardSpot> spots = findSafeBoardSpots(level, elevatorEntity, control, GROUP_CAPACITY);
        BoardSpot pressSpot = findSafeControlSpot(level, elevatorEntity, control, spots);
        if (spots.isEmpty() || pressSpot == null) {
            return false;
        }
        QueueKey queueKey = leaderSession.queueKey;
        if (queueKey == null) {
            return false;
        }
        LinkedHashSet<UUID> queue = QUEUES.get(queueKey);
        if (queue == null || queue.isEmpty()) {
            return false;
        }

        List<UUID> candidates = new ArrayList<>();
        BlockPos destination = leaderSession.currentLeg().destinationContact();
        for (UUID id : queue) {
            // Group size is capped by both the number of ride spots found and GROUP_CAPACITY.
            if (candidates.size() >= spots.size() || candidates.size() >= GROUP_CAPACITY) {
                break;
            }
            TravelSession other = SESSIONS.get(id);
            Entity entity = level.getEntity(id);
            if (!(entity instanceof Mob otherMob) || other == null || other.queueKey == null
                    || !other.queueKey.equals(queueKey)
                    || !other.currentLeg().destinationContact().equals(destination)
                    || (other.stage != Stage.QUEUE && !id.equals(leader.getUUID()))) {
                if (candidates.isEmpty()) {
                    continue;
                }
                break;
            }
            // An entry farther than 10 blocks from the entry lobby ends the search, even before
            // any candidate is found.
            if (otherMob.distanceToSqr(
                    leaderSession.currentLeg().entryLobby().getX() + 0.5,
                    leaderSession.currentLeg().entryLobby().getY(),
                    leaderSession.currentLeg().entryLobby().getZ() + 0.5) > GROUP_BOARD_DISTANCE_SQ) {
                break;
            }
            candidates.add(id);
        }
        // The leader is moved to the front, or added if it was filtered out, because the boarding
        // loop gives the leader spot 0 and the press target.
        if (candidates.isEmpty() || !candidates.getFirst().equals(leader.getUUID())) {
            candidates.remove(leader.getUUID());
            candidates.add(0, leader.getUUID());
        }

        // Spot 0 belongs to the leader and followers take spots 1, 2 and so on, so with three
        // spots found at most two followers board.
        int boarded = 0;
        int followerSpotIndex = 1;
        BoardSpot leaderStart = spots.getFirst();
        for (UUID id : candidates) {
            Entity entity = level.getEntity(id);
            TravelSession passengerSession = SESSIONS.get(id);
            if (!(entity instanceof Mob passenger) || passengerSession == null) {
                continue;
            }
            boolean isLeader = id.equals(leader.getUUID());
            BoardSpot assigned;
            if (isLeader) {
                assigned = leaderStart;
            } else {
                if (followerSpotIndex >= spots.size()) {
                    break;
                }
                assigned = spots.get(followerSpotIndex++);
            }
            // Only the leader gets the press spot; followers stay on their assigned spots for the
            // whole ride.
            boardCitizen(passenger, passengerSession, elevatorEntity, control, assigned,
                    isLeader ? pressSpot : null);
            // Boarded citizens leave the queue, so the next group forms from whoever was behind
            // them.
            removeFromQueue(passengerSession, id);
            ZenveTiaDebug.flash(level, passenger,
                    "BOARDING elevator " + passengerSession.currentLeg().key());
            if (isLeader) {
                // Followers record the leader's UUID; completeLeg and cleanupQueueAndRide use it
                // so that only the leader releases the elevator claim.
                passengerSession.groupLeader = id;
                passengerSession.setStage(Stage.USE_CONTROLS);
            } else {
                passengerSession.groupLeader = leader.getUUID();
                passengerSession.setStage(Stage.RIDE_FOLLOWER);
            }
            boarded++;
            if (boarded >= GROUP_CAPACITY) {
                break;
            }
        }
        LOGGER.info("Colony Lifts: elevator {} boarded {} citizen(s) for contact {}",
                leaderSession.currentLeg().key(), boarded, destination);
        return boarded > 0;
    }

    /**
     * Teleports a citizen onto its cabin spot with gravity off and registers it as colliding with
     * the elevator entity. The spot is stored as an offset from the elevator entity's position so
     * keepCitizenOnElevator can carry it along; the same offset is kept as the approach start, and
     * the press spot, when given, is stored as a second offset.
     */
    private static void boardCitizen(Mob mob, TravelSession session, AbstractContraptionEntity elevatorEntity,
            ElevatorControl control, BoardSpot spot, @Nullable BoardSpot pressSpot) {
        mob.getNavigation().stop();
        mob.setNoGravity(true);
        mob.setDeltaMovement(Vec3.ZERO);
        mob.teleportTo(spot.global().x, spot.global().y, spot.global().z);
        mob.fallDistance = 0f;
        elevatorEntity.registerColliding(mob);

        session.elevatorEntityId = elevatorEntity.getUUID();
        session.controlLocalPos = control.localPos();
        session.elevatorOffsetX = spot.global().x - elevatorEntity.getX();
        session.elevatorOffsetY = spot.global().y - elevatorEntity.getY();
        session.elevatorOffsetZ = spot.global().z - elevatorEntity.getZ();
        session.approachStartOffsetX = session.elevatorOffsetX;
        session.approachStartOffsetY = session.elevatorOffsetY;
        session.approachStartOffsetZ = session.elevatorOffsetZ;
        if (pressSpot != null) {
            session.pressOffsetX = pressSpot.global().x - elevatorEntity.getX();
            session.pressOffsetY = pressSpot.global().y - elevatorEntity.getY();
            session.pressOffsetZ = pressSpot.global().z - elevatorEntity.getZ();
            session.hasPressTarget = true;
        }
    }

    /**
     * Leader stage: when a press target is set, the leader slides over the first 7 stage ticks
     * from its ride spot toward the press spot by linear interpolation, faces the controls, and
     * selects the floor from stage tick 13. Example: on stage tick 3 it is 3/7 of the way there.
     * After a successful press it returns to its ride spot and enters RIDE; a failed press replans
     * the whole group.
     */
    private static void tickUseControls(ServerLevel level, Mob mob, TravelSession session) {
        AbstractContraptionEntity elevator = getSessionElevator(level, session);
        if (elevator == null || session.controlLocalPos == null) {
            replan(level, mob, session, "lost elevator before using Contraption Controls", true);
            return;
        }

        if (session.hasPressTarget && session.stageTicks <= CONTROL_APPROACH_TICKS) {
            double t = Math.min(1.0, session.stageTicks / (double) CONTROL_APPROACH_TICKS);
            session.elevatorOffsetX = lerp(session.approachStartOffsetX, session.pressOffsetX, t);
            session.elevatorOffsetY = lerp(session.approachStartOffsetY, session.pressOffsetY, t);
            session.elevatorOffsetZ = lerp(session.approachStartOffsetZ, session.pressOffsetZ, t);
        }
        // Runs every tick, so the leader follows the moving cabin whether or not it is sliding.
        keepCitizenOnElevator(mob, session, elevator);
        Vec3 controlCenter = elevator.toGlobalVector(Vec3.atCenterOf(session.controlLocalPos), 1.0f);
        mob.getLookControl().setLookAt(
                controlCenter.x, controlCenter.y, controlCenter.z, 30f, 30f);

        if (session.stageTicks < CONTROL_PRESS_DELAY) {
            return;
        }
        if (!pressContraptionControlsForFloor(level, mob, session, elevator)) {
            // Followers are already on the cabin, so a failed press replans them together with the
            // leader rather than leaving them pinned to it.
            replanGroup(level, mob, session, "Contraption Controls could not select requested contact", true);
            return;
        }
        // Restoring the approach-start offset puts the leader back on its own ride spot, which no
        // follower was given.
        session.elevatorOffsetX = session.approachStartOffsetX;
        session.elevatorOffsetY = session.approachStartOffsetY;
        session.elevatorOffsetZ = session.approachStartOffsetZ;
        keepCitizenOnElevator(mob, session, elevator);
        session.setStage(Stage.RIDE);
    }

    /**
     * Rides the cabin to the leg's destination contact, or to an emergency contact when the leg
     * becomes invalid mid-ride. Every rider picks the column contact nearest the cabin, but only
     * the leader sends the cabin there, and only once. Arrival is checked from stage tick 5 on;
     * then physics are restored and the rider is placed on the destination lobby, or on a safe
     * position beside the contact when the lobby is no longer standable.
     */
    private static void tickRide(ServerLevel level, Mob mob, TravelSession session, boolean leader) {
        AbstractContraptionEntity elevator = getSessionElevator(level, session);
        if (elevator == null) {
            safeRecoverAndReplan(level, mob, session, "lost moving elevator entity", true);
            return;
        }
        keepCitizenOnElevator(mob, session, elevator);

        ElevatorNetwork.RouteLeg leg = session.currentLeg();
        BlockPos targetContact = leg.destinationContact();
        BlockPos targetLobby = leg.destinationLobby();
        if (!ElevatorNetwork.isLegValid(level, leg)) {
            EmergencyTarget emergency = findEmergencyTarget(level, elevator, leg);
            if (emergency == null) {
                safeRecoverAndReplan(level, mob, session, "destination contact was removed during ride", false);
                return;
            }
            session.emergencyContact = emergency.contact();
            session.emergencyLobby = emergency.lobby();
            targetContact = emergency.contact();
            targetLobby = emergency.lobby();
            if (leader && !session.emergencyCommandSent) {
                callElevatorToContact(level, targetContact);
                session.emergencyCommandSent = true;
            }
        } else if (session.emergencyContact != null) {
            targetContact = session.emergencyContact;
            targetLobby = session.emergencyLobby;
        }

        // The timeout is checked before arrival, so a cabin reaching the contact on the tick the
        // limit is passed still counts as a failure.
        if (session.stageTicks > RIDE_TIMEOUT) {
            safeRecoverAndReplan(level, mob, session, "elevator ride timed out", true);
            return;
        }
        if (session.stageTicks >= 5 && isElevatorAtContact(level, elevator, targetContact)) {
            restoreCitizenPhysics(mob, session);
            if (!ElevatorNetwork.canStand(level, targetLobby)) {
                BlockPos alternate = ElevatorNetwork.findSafeLobbyPosition(level, targetContact);
                if (alternate == null) {
                    safeRecoverAndReplan(level, mob, session, "no safe exit beside destination contact", true);
                    return;
                }
                targetLobby = alternate;
            }
            ZenveTiaDebug.flash(level, mob, "EXITING at contact " + targetContact);
            teleportToBlock(mob, targetLobby);
            // An emergency exit releases the claim (leader or ungrouped citizen only) and replans
            // from the exit without excluding this elevator; a normal exit completes the leg.
            boolean emergencyExit = session.emergencyContact != null;
            if (emergencyExit) {
                if (session.groupLeader == null || session.groupLeader.equals(mob.getUUID())) {
                    releaseActiveRide(session.currentLeg().key(), mob.getUUID());
                }
                replan(level, mob, session, "recovered at alternate contact after elevator was changed", false);
            } else {
                completeLeg(level, mob, session);
            }
        }
    }

    /**
     * Finishes the current leg: the leader or an ungrouped citizen releases the elevator claim,
     * per-ride state and rejected lobbies are cleared, and legIndex advances. Past the last leg
     * the citizen is sent toward its final destination and the session ends; otherwise it walks to
     * the next leg's entry lobby and the saved copy is refreshed.
     */
    private static void completeLeg(ServerLevel level, Mob mob, TravelSession session) {
        ElevatorNetwork.RouteLeg completed = session.currentLeg();
        if (session.groupLeader == null || session.groupLeader.equals(mob.getUUID())) {
            releaseActiveRide(completed.key(), mob.getUUID());
        }
        session.clearRideState();
        session.rejectedEntryLobbies.clear();
        session.legIndex++;
        if (session.legIndex >= session.route.legs().size()) {
            mob.getNavigation().stop();
            pauseMineColoniesNavigator(mob, 0);
            issueControlledMove(mob, session.finalDestination, 1.0);
            LOGGER.info("Colony Lifts: citizen {} completed {} elevator leg(s), recalculating MineColonies path to {}",
                    mob.getUUID(), session.route.legs().size(), session.finalDestination);
            finish(mob, session);
            return;
        }
        ElevatorNetwork.RouteLeg next = session.currentLeg();
        session.setStage(Stage.WALK_TO_ENTRY);
        issueControlledMove(mob, next.entryLobby(), 1.0);
        pauseMineColoniesNavigator(mob, 40);
        persistSession(mob, session);
        LOGGER.info("Colony Lifts: citizen {} transferring on foot to next elevator {} (leg {}/{})",
                mob.getUUID(), next.key(), session.legIndex + 1, session.route.legs().size());
    }

    /**
     * Called after a walk timeout. The current lobby is marked rejected, ElevatorNetwork is asked
     * for 12 safe positions beside the same entry contact relative to the citizen's block, and the
     * first one not rejected replaces the lobby. Rejections last until the leg completes or the
     * journey replans, so successive timeouts work through the alternatives one by one; false once
     * all are rejected.
     */
    private static boolean tryAlternateEntryLobby(ServerLevel level, Mob mob, TravelSession session) {
        ElevatorNetwork.RouteLeg leg = session.currentLeg();
        session.rejectedEntryLobbies.add(leg.entryLobby());
        List<BlockPos> alternatives = ElevatorNetwork.findSafeLobbyPositions(
                level, leg.entryContact(), mob.blockPosition(), 12);
        BlockPos alternate = alternatives.stream()
                .filter(pos -> !session.rejectedEntryLobbies.contains(pos))
                .findFirst()
                .orElse(null);
        if (alternate == null) {
            return false;
        }
        // Route and leg list are replaced with new copies rather than edited; only this leg's
        // entry lobby changes, while cost and walk estimate stay the same.
        List<ElevatorNetwork.RouteLeg> legs = new ArrayList<>(session.route.legs());
        legs.set(session.legIndex, new ElevatorNetwork.RouteLeg(
                leg.key(), leg.coords(), leg.entryContact(), leg.destinationContact(),
                alternate.immutable(), leg.destinationLobby()));
        session.route = new ElevatorNetwork.Route(
                List.copyOf(legs), session.route.cost(), session.route.walkEstimate());
        // Leaving the queue means the citizen rejoins at the back once within 8 blocks of the new
        // lobby.
        removeFromQueue(session, mob.getUUID());
        session.setStage(Stage.WALK_TO_ENTRY);
        issueControlledMove(mob, alternate, 1.0);
        pauseMineColoniesNavigator(mob, 40);
        persistSession(mob, session);
        LOGGER.info("Colony Lifts: citizen {} trying alternate safe lobby {} for Contact {}",
                mob.getUUID(), alternate, leg.entryContact());
        return true;
    }

    /** Replans the leader together with every follower riding under it. */
    private static void replanGroup(ServerLevel level, Mob leader, TravelSession leaderSession, String reason,
            boolean excludeCurrent) {
        UUID leaderId = leader.getUUID();
        // Matching sessions are gathered before any is replanned, because a replan that gives up
        // ends its session and removes it from SESSIONS, which would break iteration over that
        // HashMap.
        List<UUID> affected = new ArrayList<>();
        for (Map.Entry<UUID, TravelSession> entry : SESSIONS.entrySet()) {
            TravelSession session = entry.getValue();
            if (leaderId.equals(session.groupLeader) || entry.getKey().equals(leaderId)) {
                affected.add(entry.getKey());
            }
        }
        for (UUID id : affected) {
            Entity entity = level.getEntity(id);
            TravelSession session = SESSIONS.get(id);
            if (entity instanceof Mob mob && session != null) {
                safeRecoverAndReplan(level, mob, session, reason, excludeCurrent);
            }
        }
    }

    /**
     * Drops the citizen's queue place and claim, restores physics and, unless the replan limit is
     * used up, searches a new route from the citizen's current block. Excluded elevators
     * accumulate across replans, with the current one added when excludeCurrent is set. Example:
     * replans at 2 becomes 3 on success, and the next failure then abandons. A new route restarts
     * at leg 0 in WALK_TO_ENTRY; finding none also abandons.
     */
    private static void replan(ServerLevel level, Mob mob, TravelSession session, String reason,
            boolean excludeCurrent) {
        cleanupQueueAndRide(session, mob.getUUID());
        restoreCitizenPhysics(mob, session);
        mob.getNavigation().stop();
        if (session.replans >= MAX_REPLANS) {
            abandonToMineColonies(mob, session, reason + " (replan limit reached)");
            return;
        }
        Set<ElevatorNetwork.ElevatorKey> excluded = new HashSet<>(session.excludedElevators);
        if (excludeCurrent) {
            excluded.add(session.currentLeg().key());
        }
        int nextReplan = session.replans + 1;
        ElevatorNetwork.RouteSearch search = ElevatorNetwork.findRoute(
                level, mob, mob.blockPosition(), session.finalDestination, excluded, ElevatorTravelManager::queueLoad);
        ZenveTiaDebug.reportRouteSearch(level, mob, session.finalDestination,
                "REPLAN " + nextReplan + ": " + reason + " | " + search.diagnostic());
        if (search.route() == null) {
            abandonToMineColonies(mob, session, reason + "; no alternative elevator route");
            return;
        }
        session.route = search.route();
        session.legIndex = 0;
        session.replans = nextReplan;
        session.excludedElevators.clear();
        session.excludedElevators.addAll(excluded);
        session.clearRideState();
        session.rejectedEntryLobbies.clear();
        session.setStage(Stage.WALK_TO_ENTRY);
        issueControlledMove(mob, session.currentLeg().entryLobby(), 1.0);
        pauseMineColoniesNavigator(mob, 40);
        persistSession(mob, session);
        LOGGER.info("Colony Lifts: citizen {} replanned after '{}': {}",
                mob.getUUID(), reason, search.diagnostic());
    }

    /**
     * For a citizen that may be on or near a cabin: restores physics, teleports it to whichever of
     * the leg's entry and exit lobbies is nearer, each swapped for a safe spot beside its contact
     * when it cannot be stood on, falls back to ElevatorNetwork.nearestSafeLobby called with 32.0,
     * then replans.
     */
    private static void safeRecoverAndReplan(ServerLevel level, Mob mob, TravelSession session, String reason,
            boolean excludeCurrent) {
        restoreCitizenPhysics(mob, session);
        BlockPos rescue = null;
        // The bounds check guards currentLeg, which would throw once legIndex has moved past the
        // last leg.
        if (session.legIndex >= 0 && session.legIndex < session.route.legs().size()) {
            ElevatorNetwork.RouteLeg leg = session.currentLeg();
            BlockPos entry = ElevatorNetwork.canStand(level, leg.entryLobby())
                    ? leg.entryLobby()
                    : ElevatorNetwork.findSafeLobbyPosition(level, leg.entryContact());
            BlockPos exit = ElevatorNetwork.canStand(level, leg.destinationLobby())
                    ? leg.destinationLobby()
                    : ElevatorNetwork.findSafeLobbyPosition(level, leg.destinationContact());
            rescue = nearestOf(mob, entry, exit);
        }
        if (rescue == null) {
            rescue = ElevatorNetwork.nearestSafeLobby(level, mob.blockPosition(), 32.0);
        }
        if (rescue != null) {
            teleportToBlock(mob, rescue);
        }
        replan(level, mob, session, reason, excludeCurrent);
    }

    /**
     * Returns whichever non-null position is nearer the citizen, the first on a tie; null only
     * when both are null.
     */
    @Nullable
    private static BlockPos nearestOf(Mob mob, @Nullable BlockPos a, @Nullable BlockPos b) {
        if (a == null) return b;
        if (b == null) return a;
        double da = mob.distanceToSqr(a.getX() + 0.5, a.getY(), a.getZ() + 0.5);
        double db = mob.distanceToSqr(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
        return da <= db ? a : b;
    }

    /**
     * Hands the citizen back: queue place and claim released, physics restored, a move toward the
     * final destination issued and the AI delay cleared, then the session removed.
     */
    private static void abandonToMineColonies(Mob mob, TravelSession session, String reason) {
        LOGGER.info("Colony Lifts: citizen {} returning to MineColonies: {}", mob.getUUID(), reason);
        cleanupQueueAndRide(session, mob.getUUID());
        restoreCitizenPhysics(mob, session);
        resumeToDestination(mob, session.finalDestination);
        finish(mob, session);
    }

    private static void resumeToDestination(Mob mob, BlockPos destination) {
        mob.getNavigation().stop();
        pauseMineColoniesNavigator(mob, 0);
        issueControlledMove(mob, destination, 1.0);
        resumeMineColoniesAI(mob);
    }

    /**
     * Queues are keyed by elevator and entry contact, so citizens boarding at different floors of
     * the same elevator wait in separate lines.
     */
    private static void joinQueue(TravelSession session, UUID citizen) {
        ElevatorNetwork.RouteLeg leg = session.currentLeg();
        QueueKey key = new QueueKey(leg.key(), leg.entryContact());
        QUEUES.computeIfAbsent(key, ignored -> new LinkedHashSet<>()).add(citizen);
        session.queueKey = key;
    }

    /**
     * Empty queues are removed from QUEUES, so queueLoad sees no stale entries; queueKey is
     * cleared even when the queue was already gone.
     */
    private static void removeFromQueue(TravelSession session, UUID citizen) {
        if (session.queueKey == null) {
            return;
        }
        LinkedHashSet<UUID> queue = QUEUES.get(session.queueKey);
        if (queue != null) {
            queue.remove(citizen);
            if (queue.isEmpty()) {
                QUEUES.remove(session.queueKey);
            }
        }
        session.queueKey = null;
    }

    /**
     * Drops citizens with no session or whose mob is missing from this level, dead or removed; a
     * living citizen with a session keeps its place.
     */
    private static void pruneQueue(ServerLevel level, QueueKey key) {
        LinkedHashSet<UUID> queue = QUEUES.get(key);
        if (queue == null) {
            return;
        }
        queue.removeIf(id -> {
            TravelSession session = SESSIONS.get(id);
            Entity entity = level.getEntity(id);
            return session == null || !(entity instanceof Mob mob) || !mob.isAlive() || mob.isRemoved();
        });
        if (queue.isEmpty()) {
            QUEUES.remove(key);
        }
    }

    private static boolean queueContains(QueueKey key, UUID citizen) {
        LinkedHashSet<UUID> queue = QUEUES.get(key);
        return queue != null && queue.contains(citizen);
    }

    /**
     * The head of the queue is the first UUID in insertion order.
     */
    private static boolean isFirstInQueue(QueueKey key, UUID citizen) {
        LinkedHashSet<UUID> queue = QUEUES.get(key);
        return queue != null && !queue.isEmpty() && queue.iterator().next().equals(citizen);
    }

    /**
     * The two-argument remove drops the claim only if it still belongs to the same UUID that was
     * checked.
     */
    private static void pruneActiveRide(ServerLevel level, ElevatorNetwork.ElevatorKey key) {
        UUID active = ACTIVE_RIDES.get(key);
        if (active == null) {
            return;
        }
        TravelSession activeSession = SESSIONS.get(active);
        Entity activeEntity = level.getEntity(active);
        if (activeSession == null || !(activeEntity instanceof Mob mob) || !mob.isAlive() || mob.isRemoved()) {
            ACTIVE_RIDES.remove(key, active);
        }
    }

    /**
     * Zero-based position in insertion order, or -1 when the citizen has no queue or is not in it.
     */
    private static int queuePosition(TravelSession session, UUID citizen) {
        if (session.queueKey == null) {
            return -1;
        }
        LinkedHashSet<UUID> queue = QUEUES.get(session.queueKey);
        if (queue == null) {
            return -1;
        }
        int i = 0;
        for (UUID id : queue) {
            if (id.equals(citizen)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Maps a queue position to a standing slot: ElevatorNetwork is asked for max(8, position + 1)
     * safe positions beside the entry contact around the entry lobby, and position i takes the
     * i-th. Example: position 9 asks for 10; if fewer come back, the entry lobby itself is used. A
     * missing position (-1) is treated as 0.
     */
    private static BlockPos queueSlot(ServerLevel level, TravelSession session, UUID citizen) {
        ElevatorNetwork.RouteLeg leg = session.currentLeg();
        int index = Math.max(0, queuePosition(session, citizen));
        List<BlockPos> slots = ElevatorNetwork.findSafeLobbyPositions(
                level, leg.entryContact(), leg.entryLobby(), Math.max(8, index + 1));
        if (index < slots.size()) {
            return slots.get(index);
        }
        return leg.entryLobby();
    }

    /**
     * Load figure passed to route searches: 2 if the elevator is claimed, plus every citizen
     * waiting in any of its queues. Example: a claimed elevator with queues of 3 and 1 scores 2 +
     * 3 + 1 = 6.
     */
    private static int queueLoad(ElevatorNetwork.ElevatorKey key) {
        int count = ACTIVE_RIDES.containsKey(key) ? 2 : 0;
        for (Map.Entry<QueueKey, LinkedHashSet<UUID>> entry : QUEUES.entrySet()) {
            if (entry.getKey().elevator().equals(key)) {
                count += entry.getValue().size();
            }
        }
        return count;
    }

    /**
     * Releases only if the claim is still held by expectedLeader, so a follower or stale caller
     * cannot free another citizen's claim.
     */
    private static void releaseActiveRide(ElevatorNetwork.ElevatorKey key, UUID expectedLeader) {
        ACTIVE_RIDES.remove(key, expectedLeader);
    }

    /**
     * Followers never release the claim, since it belongs to their leader. The legIndex check is
     * needed because after the last leg legIndex equals the leg count and currentLeg would throw.
     */
    private static void cleanupQueueAndRide(TravelSession session, UUID citizen) {
        removeFromQueue(session, citizen);
        if ((session.groupLeader == null || session.groupLeader.equals(citizen))
                && session.legIndex < session.route.legs().size()) {
            releaseActiveRide(session.currentLeg().key(), citizen);
        }
    }

    /**
     * Animated call from the waiting citizen: the position must still be an elevator contact block
     * of an active column that lists it. Returns whether the column now targets this contact's Y,
     * so a call the column did not take reports as not accepted.
     */
    private static boolean callElevatorFromContact(ServerLevel level, Mob mob, BlockPos contactPos) {
        BlockState state = level.getBlockState(contactPos);
        if (!(state.getBlock() instanceof ElevatorContactBlock contactBlock)) {
            return false;
        }
        ElevatorColumn.ColumnCoords coords = ElevatorContactBlock.getColumnCoords(level, contactPos);
        if (coords == null) {
            return false;
        }
        ElevatorColumn column = ElevatorColumn.get(level, coords);
        if (column == null || !column.isActive() || !column.getContacts().contains(contactPos)) {
            return false;
        }

        mob.getLookControl().setLookAt(
                contactPos.getX() + 0.5, contactPos.getY() + 0.5, contactPos.getZ() + 0.5, 30f, 30f);
        mob.swing(InteractionHand.MAIN_HAND);
        contactBlock.callToContactAndUpdate(column, state, level, contactPos, false);
        return column.isTargetAvailable() && column.getTargetedYLevel() == contactPos.getY();
    }

    /**
     * Unanimated call used for the emergency redirect; returns true once the call is made, without
     * checking whether the column took it.
     */
    private static boolean callElevatorToContact(ServerLevel level, BlockPos contactPos) {
        BlockState state = level.getBlockState(contactPos);
        if (!(state.getBlock() instanceof ElevatorContactBlock contactBlock)) {
            return false;
        }
        ElevatorColumn.ColumnCoords coords = ElevatorContactBlock.getColumnCoords(level, contactPos);
        ElevatorColumn column = coords == null ? null : ElevatorColumn.get(level, coords);
        if (column == null || !column.isActive() || !column.getContacts().contains(contactPos)) {
            return false;
        }
        contactBlock.callToContactAndUpdate(column, state, level, contactPos, false);
        return true;
    }

    /**
     * Finds the cabin's Contraption Controls: the first interactor, in the interactor map's
     * iteration order, that is a controls interaction sitting on a controls block and has an actor
     * with a movement context.
     */
    @Nullable
    private static ElevatorControl findElevatorControl(AbstractContraptionEntity elevatorEntity) {
        if (!(elevatorEntity.getContraption() instanceof ElevatorContraption elevator)) {
            return null;
        }
        for (Map.Entry<BlockPos, MovingInteractionBehaviour> entry : elevator.getInteractors().entrySet()) {
            if (!(entry.getValue() instanceof ContraptionControlsMovingInteraction)) {
                continue;
            }
            BlockPos localPos = entry.getKey();
            StructureTemplate.StructureBlockInfo info = elevator.getBlocks().get(localPos);
            if (info == null || !(info.state().getBlock() instanceof ContraptionControlsBlock)) {
                continue;
            }
            MutablePair<StructureTemplate.StructureBlockInfo, MovementContext> actor =
                    elevator.getActorAt(localPos);
            if (actor != null && actor.right != null) {
                return new ElevatorControl(localPos.immutable(), info.state());
            }
        }
        return null;
    }

    /**
     * Chooses up to limit (at least 1) ride spots, nearest the average horizontal centre of all
     * safe spots first, ties broken by lower local X then Z. A spot whose global position is
     * within squared distance 0.60 (about 0.77 blocks) of one already chosen is skipped;
     * neighbouring block centres are 1.0 apart and pass.
     */
    private static List<BoardSpot> findSafeBoardSpots(ServerLevel level,
            AbstractContraptionEntity elevatorEntity, ElevatorControl control, int limit) {
        List<BoardSpot> candidates = collectSafeBoardSpots(level, elevatorEntity, control);
        if (candidates.isEmpty()) {
            return List.of();
        }
        double centerX = candidates.stream().mapToDouble(spot -> spot.localFeet().getX() + 0.5).average().orElse(0);
        double centerZ = candidates.stream().mapToDouble(spot -> spot.localFeet().getZ() + 0.5).average().orElse(0);
        List<ScoredBoardSpot> scored = new ArrayList<>();
        for (BoardSpot spot : candidates) {
            double dx = spot.localFeet().getX() + 0.5 - centerX;
            double dz = spot.localFeet().getZ() + 0.5 - centerZ;
            scored.add(new ScoredBoardSpot(spot, dx * dx + dz * dz));
        }
        scored.sort(Comparator.comparingDouble(ScoredBoardSpot::score)
                .thenComparingInt(candidate -> candidate.spot().localFeet().getX())
                .thenComparingInt(candidate -> candidate.spot().localFeet().getZ()));

        List<BoardSpot> result = new ArrayList<>();
        for (ScoredBoardSpot candidate : scored) {
            boolean tooClose = result.stream().anyMatch(existing ->
                    existing.global().distanceToSqr(candidate.spot().global()) < 0.60);
            if (tooClose) {
                continue;
            }
            result.add(candidate.spot());
            if (result.size() >= Math.max(1, limit)) {
                break;
            }
        }
        return List.copyOf(result);
    }

    /** Nearest spot to the controls, within six blocks, that no follower was given to ride on. */
    @Nullable
    private static BoardSpot findSafeControlSpot(ServerLevel level,
            AbstractContraptionEntity elevatorEntity, ElevatorControl control, List<BoardSpot> rideSpots) {
        List<BoardSpot> candidates = collectSafeBoardSpots(level, elevatorEntity, control);
        // Spot 0 of rideSpots is the leader's and may double as its press spot; only follower
        // spots are excluded. Distance is horizontal, in local block coordinates from the spot's
        // feet to the controls, and on a tie the spot met first is kept.
        Set<BlockPos> followerRidePositions = new HashSet<>();
        for (int i = 1; i < rideSpots.size(); i++) {
            followerRidePositions.add(rideSpots.get(i).localFeet());
        }
        BoardSpot best = null;
        double bestDistanceSq = Double.POSITIVE_INFINITY;
        for (BoardSpot spot : candidates) {
            if (followerRidePositions.contains(spot.localFeet())) {
                continue;
            }
            double dx = spot.localFeet().getX() - control.localPos().getX();
            double dz = spot.localFeet().getZ() - control.localPos().getZ();
            double distanceSq = dx * dx + dz * dz;
            if (distanceSq <= 6.0 * 6.0 && distanceSq < bestDistanceSq) {
                bestDistanceSq = distanceSq;
                best = spot;
            }
        }
        return best;
    }

    /**
     * Lists every standable position on the cabin. A contraption block is floor when its state has
     * a collision shape; the feet block above must be at the controls' local Y or one below, free
     * of solid contraption blocks at feet and head, inside the cabin's bounding box grown by 0.10,
     * and clear of colliding world blocks at feet and head. Example: controls at local Y 1 allow
     * feet at Y 0 or 1.
     */
    private static List<BoardSpot> collectSafeBoardSpots(ServerLevel level,
            AbstractContraptionEntity elevatorEntity, ElevatorControl control) {
        if (!(elevatorEntity.getContraption() instanceof ElevatorContraption elevator)) {
            return List.of();
        }
        List<BoardSpot> candidates = new ArrayList<>();
        AABB bounds = elevatorEntity.getBoundingBox().inflate(0.10);

        for (Map.Entry<BlockPos, StructureTemplate.StructureBlockInfo> entry : elevator.getBlocks().entrySet()) {
            BlockPos floorLocal = entry.getKey();
            StructureTemplate.StructureBlockInfo floorInfo = entry.getValue();
            Vec3 floorGlobal = elevatorEntity.toGlobalVector(Vec3.atCenterOf(floorLocal), 1.0f);
            BlockPos floorWorld = BlockPos.containing(floorGlobal);
            if (floorInfo.state().getCollisionShape(level, floorWorld).isEmpty()) {
                continue;
            }

            BlockPos feetLocal = floorLocal.above();
            if (feetLocal.getY() < control.localPos().getY() - 1
                    || feetLocal.getY() > control.localPos().getY()) {
                continue;
            }
            if (!contraptionSpaceFree(level, elevatorEntity, elevator, feetLocal)
                    || !contraptionSpaceFree(level, elevatorEntity, elevator, feetLocal.above())) {
                continue;
            }
            Vec3 feetGlobal = elevatorEntity.toGlobalVector(
                    new Vec3(feetLocal.getX() + 0.5, feetLocal.getY(), feetLocal.getZ() + 0.5), 1.0f);
            if (feetGlobal.x < bounds.minX || feetGlobal.x > bounds.maxX
                    || feetGlobal.y < bounds.minY || feetGlobal.y > bounds.maxY
                    || feetGlobal.z < bounds.minZ || feetGlobal.z > bounds.maxZ) {
                continue;
            }
            BlockPos feetWorld = BlockPos.containing(feetGlobal);
            if (!level.getBlockState(feetWorld).getCollisionShape(level, feetWorld).isEmpty()) {
                continue;
            }
            if (!level.getBlockState(feetWorld.above()).getCollisionShape(level, feetWorld.above()).isEmpty()) {
                continue;
            }
            candidates.add(new BoardSpot(feetLocal.immutable(), feetGlobal));
        }
        return candidates;
    }

    /**
     * A local position with no contraption block is free; otherwise its state's collision shape,
     * taken at the matching world position, must be empty.
     */
    private static boolean contraptionSpaceFree(ServerLevel level,
            AbstractContraptionEntity entity, ElevatorContraption elevator, BlockPos localPos) {
        StructureTemplate.StructureBlockInfo info = elevator.getBlocks().get(localPos);
        if (info == null) {
            return true;
        }
        Vec3 global = entity.toGlobalVector(Vec3.atCenterOf(localPos), 1.0f);
        return info.state().getCollisionShape(level, BlockPos.containing(global)).isEmpty();
    }

    /**
     * Makes the leader select the destination floor and send the cabin there. It requires the
     * cabin to be this leg's column, the stored controls to still be a controls interaction with a
     * full actor, an active column listing the destination contact as reachable, and a names-list
     * entry whose Y equals the contact's. Example: entries at Y 60, 72 and 84 with target 72 give
     * index 1. Success means the column ends up targeting that Y.
     */
    private static boolean pressContraptionControlsForFloor(ServerLevel level,
            Mob mob, TravelSession session, AbstractContraptionEntity elevatorEntity) {
        if (!(elevatorEntity.getContraption() instanceof ElevatorContraption elevator)
                || session.controlLocalPos == null
                || !session.currentLeg().coords().equals(elevator.getGlobalColumn())) {
            return false;
        }
        MovingInteractionBehaviour interaction = elevator.getInteractors().get(session.controlLocalPos);
        if (!(interaction instanceof ContraptionControlsMovingInteraction)) {
            return false;
        }
        MutablePair<StructureTemplate.StructureBlockInfo, MovementContext> actor =
                elevator.getActorAt(session.controlLocalPos);
        if (actor == null || actor.left == null || actor.right == null
                || !(actor.left.state().getBlock() instanceof ContraptionControlsBlock)) {
            return false;
        }
        ElevatorColumn column = ElevatorColumn.get(level, elevator.getGlobalColumn());
        if (column == null || !column.isActive()) {
            return false;
        }
        int targetY = session.currentLeg().destinationContact().getY();
        if (!column.getContacts().contains(session.currentLeg().destinationContact())
                || elevator.isTargetUnreachable(targetY)) {
            return false;
        }
        // The names list is rebuilt from the column first, so the index is found against the
        // column's current contacts.
        elevator.namesList = column.compileNamesList();
        int floorIndex = -1;
        for (int i = 0; i < elevator.namesList.size(); i++) {
            if (elevator.namesList.get(i).getFirst() == targetY) {
                floorIndex = i;
                break;
            }
        }
        if (floorIndex < 0) {
            return false;
        }

        MovementContext ctx = actor.right;
        ContraptionControlsMovement.ElevatorFloorSelection selection;
        if (ctx.temporaryData instanceof ContraptionControlsMovement.ElevatorFloorSelection existing) {
            selection = existing;
        } else {
            selection = new ContraptionControlsMovement.ElevatorFloorSelection();
            ctx.temporaryData = selection;
        }
        // Point the controls' floor selection at the destination before the column is called.
        selection.currentIndex = floorIndex;
        // Ticking the selection once turns the index into a target Y; if it does not land on
        // targetY, false is returned before any swing, sound or call.
        ContraptionControlsMovement.tickFloorSelection(selection, elevator);
        if (selection.currentTargetY != targetY) {
            return false;
        }

        Vec3 controlCenter = elevatorEntity.toGlobalVector(Vec3.atCenterOf(session.controlLocalPos), 1.0f);
        BlockPos soundPos = BlockPos.containing(controlCenter);
        mob.getLookControl().setLookAt(
                controlCenter.x, controlCenter.y, controlCenter.z, 30f, 30f);
        mob.swing(InteractionHand.MAIN_HAND);
        AllSoundEvents.CONTROLLER_CLICK.play(level, null, soundPos, 1.0f, 1.5f);
        AllSoundEvents.CONTRAPTION_ASSEMBLE.play(level, null, soundPos, 0.75f, 0.8f);

        // Send the column to the destination contact so the selection takes effect.
        BlockState targetState = level.getBlockState(session.currentLeg().destinationContact());
        if (!(targetState.getBlock() instanceof ElevatorContactBlock targetContact)) {
            return false;
        }
        targetContact.callToContactAndUpdate(column, targetState, level,
                session.currentLeg().destinationContact(), false);
        boolean selected = column.isTargetAvailable() && column.getTargetedYLevel() == targetY;
        if (selected) {
            LOGGER.info("Colony Lifts: citizen {} visibly used Contraption Controls and selected Y={}",
                    mob.getUUID(), targetY);
        }
        return selected;
    }

    /**
     * A block that is no longer an elevator contact, or lacks the POWERING property, never counts
     * as powering. Example: entity Y 71.9 plus a contact offset of 0 against a contact at Y 72
     * differs by 0.1, inside the 0.22 tolerance.
     */
    private static boolean isElevatorAtContact(ServerLevel level,
            AbstractContraptionEntity elevatorEntity, BlockPos contactPos) {
        if (!(elevatorEntity.getContraption() instanceof ElevatorContraption elevator)) {
            return false;
        }
        BlockState state = level.getBlockState(contactPos);
        boolean powering = state.getBlock() instanceof ElevatorContactBlock
                && state.hasProperty(ElevatorContactBlock.POWERING)
                && state.getValue(ElevatorContactBlock.POWERING);
        // Without a powering contact, the cabin counts as arrived only when its contact height lines up.
        double movingContactY = elevatorEntity.getY() + elevator.getContactYOffset();
        boolean yAligned = Math.abs(movingContactY - contactPos.getY()) <= ELEVATOR_Y_EPSILON;
        return powering || (elevator.arrived && yAligned);
    }

    /**
     * Searches a box reaching 48 blocks each way horizontally from the column's X and Z over the
     * full build height, and returns the first elevator contraption assembled on that column.
     */
    @Nullable
    private static AbstractContraptionEntity findElevatorEntity(ServerLevel level, ElevatorColumn.ColumnCoords coords) {
        AABB search = new AABB(
                coords.x() - 48, level.getMinBuildHeight(), coords.z() - 48,
                coords.x() + 48, level.getMaxBuildHeight(), coords.z() + 48);
        for (AbstractContraptionEntity entity : level.getEntitiesOfClass(AbstractContraptionEntity.class, search)) {
            if (entity.getContraption() instanceof ElevatorContraption elevator
                    && coords.equals(elevator.getGlobalColumn())) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Prefers the cached entity UUID while it still resolves to an elevator on this leg's column;
     * otherwise searches again and caches whatever it finds.
     */
    @Nullable
    private static AbstractContraptionEntity getSessionElevator(ServerLevel level, TravelSession session) {
        if (session.elevatorEntityId != null) {
            Entity entity = level.getEntity(session.elevatorEntityId);
            if (entity instanceof AbstractContraptionEntity candidate
                    && candidate.getContraption() instanceof ElevatorContraption elevator
                    && session.currentLeg().coords().equals(elevator.getGlobalColumn())) {
                return candidate;
            }
        }
        AbstractContraptionEntity found = findElevatorEntity(level, session.currentLeg().coords());
        if (found != null) {
            session.elevatorEntityId = found.getUUID();
        }
        return found;
    }

    /**
     * Pins the citizen to the cabin each tick: navigation stopped, gravity off, motion and fall
     * distance zeroed, and position set to the elevator entity's position plus the session's
     * current offset.
     */
    private static void keepCitizenOnElevator(Mob mob, TravelSession session, AbstractContraptionEntity elevator) {
        mob.getNavigation().stop();
        mob.setNoGravity(true);
        mob.setDeltaMovement(Vec3.ZERO);
        mob.fallDistance = 0f;
        mob.teleportTo(elevator.getX() + session.elevatorOffsetX,
                elevator.getY() + session.elevatorOffsetY,
                elevator.getZ() + session.elevatorOffsetZ);
        elevator.registerColliding(mob);
    }

    /**
     * Chooses the column contact whose Y is closest to the cabin's current contact height, among
     * positions that are still elevator contact blocks and have a safe lobby; null if the column
     * is gone or inactive, or no contact qualifies.
     */
    @Nullable
    private static EmergencyTarget findEmergencyTarget(ServerLevel level,
            AbstractContraptionEntity elevatorEntity, ElevatorNetwork.RouteLeg brokenLeg) {
        if (!(elevatorEntity.getContraption() instanceof ElevatorContraption elevator)) {
            return null;
        }
        ElevatorColumn column = ElevatorColumn.get(level, elevator.getGlobalColumn());
        if (column == null || !column.isActive()) {
            return null;
        }
        double movingY = elevatorEntity.getY() + elevator.getContactYOffset();
        return column.getContacts().stream()
                .filter(pos -> level.getBlockState(pos).getBlock() instanceof ElevatorContactBlock)
                .map(pos -> new EmergencyTarget(pos.immutable(), ElevatorNetwork.findSafeLobbyPosition(level, pos)))
                .filter(target -> target.lobby() != null)
                .min(Comparator.comparingDouble(target -> Math.abs(target.contact().getY() - movingY)))
                .orElse(null);
    }

    private static boolean hasPersistedJourney(Mob mob) {
        return mob.getPersistentData().contains(PERSISTENT_TAG, Tag.TAG_COMPOUND);
    }

    /**
     * Saves enough to restart the journey: destination, replan count, original gravity flag,
     * stage, leg index, and the current leg's entry and exit contacts when the index is in range.
     * The route itself is not stored; recovery searches a new one.
     */
    private static void persistSession(Mob mob, TravelSession session) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("DestinationX", session.finalDestination.getX());
        tag.putInt("DestinationY", session.finalDestination.getY());
        tag.putInt("DestinationZ", session.finalDestination.getZ());
        tag.putInt("Replans", session.replans);
        tag.putBoolean("OriginalNoGravity", session.originalNoGravity);
        tag.putString("Stage", session.stage.name());
        tag.putInt("Leg", session.legIndex);
        if (session.legIndex >= 0 && session.legIndex < session.route.legs().size()) {
            ElevatorNetwork.RouteLeg leg = session.currentLeg();
            tag.putInt("EntryX", leg.entryContact().getX());
            tag.putInt("EntryY", leg.entryContact().getY());
            tag.putInt("EntryZ", leg.entryContact().getZ());
            tag.putInt("ExitX", leg.destinationContact().getX());
            tag.putInt("ExitY", leg.destinationContact().getY());
            tag.putInt("ExitZ", leg.destinationContact().getZ());
        }
        mob.getPersistentData().put(PERSISTENT_TAG, tag);
    }

    private static void clearPersistentJourney(Mob mob) {
        mob.getPersistentData().remove(PERSISTENT_TAG);
    }

    /** Restarts a journey saved on the citizen, first moving it to a safe lobby if it was on a cabin or unsupported. */
    private static void recoverPersistedJourney(ServerLevel level, Mob mob) {
        CompoundTag tag = mob.getPersistentData().getCompound(PERSISTENT_TAG);
        BlockPos destination = new BlockPos(
                tag.getInt("DestinationX"), tag.getInt("DestinationY"), tag.getInt("DestinationZ"));
        // Recovery counts as a replan, capped at MAX_REPLANS: a saved 1 becomes 2, a saved 3 stays
        // 3.
        int replans = Math.min(MAX_REPLANS, tag.getInt("Replans") + 1);
        boolean originalNoGravity = tag.getBoolean("OriginalNoGravity");
        String oldStage = tag.getString("Stage");
        mob.setNoGravity(originalNoGravity);
        mob.setDeltaMovement(Vec3.ZERO);
        mob.fallDistance = 0f;
        mob.getNavigation().stop();
        // The saved tag is removed before restarting, so a failed restart is not retried from the
        // same data; a successful one saves a new copy.
        clearPersistentJourney(mob);
        boolean wasOnCabin = Stage.USE_CONTROLS.name().equals(oldStage)
                || Stage.RIDE.name().equals(oldStage)
                || Stage.RIDE_FOLLOWER.name().equals(oldStage);
        if (wasOnCabin || isUnsafeNear(level, mob)) {
            BlockPos rescue = persistedContactLobby(level, tag, "Entry");
            BlockPos exitRescue = persistedContactLobby(level, tag, "Exit");
            // The exit-side lobby replaces the entry-side one only when it is strictly nearer, or
            // when no entry-side lobby was found.
            if (rescue == null || (exitRescue != null
                    && mob.distanceToSqr(exitRescue.getX() + 0.5, exitRescue.getY(), exitRescue.getZ() + 0.5)
                    < mob.distanceToSqr(rescue.getX() + 0.5, rescue.getY(), rescue.getZ() + 0.5))) {
                rescue = exitRescue;
            }
            if (rescue == null) {
                rescue = ElevatorNetwork.nearestSafeLobby(level, mob.blockPosition(), 32.0);
            }
            if (rescue != null) {
                teleportToBlock(mob, rescue);
            }
        }
        LOGGER.info("Colony Lifts: recovering persisted journey for citizen {} from stage {} to {}",
                mob.getUUID(), oldStage, destination);
        tryStartJourney(level, mob, destination, replans, Set.of(), true);
    }

    /**
     * Rebuilds a saved contact from the prefix's X, Y and Z keys and returns a safe lobby beside
     * it; null when any key is missing, as when the leg index was out of range at save time.
     */
    @Nullable
    private static BlockPos persistedContactLobby(ServerLevel level, CompoundTag tag, String prefix) {
        String xKey = prefix + "X";
        String yKey = prefix + "Y";
        String zKey = prefix + "Z";
        if (!tag.contains(xKey) || !tag.contains(yKey) || !tag.contains(zKey)) {
            return null;
        }
        BlockPos contact = new BlockPos(tag.getInt(xKey), tag.getInt(yKey), tag.getInt(zKey));
        return ElevatorNetwork.findSafeLobbyPosition(level, contact);
    }

    /**
     * Accepts only entity types in the minecolonies namespace whose registry path, or lower-cased
     * mob class name, contains "citizen".
     */
    private static boolean isMineColoniesCitizen(Mob mob) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        if (!"minecolonies".equals(id.getNamespace())) {
            return false;
        }
        String path = id.getPath();
        return path.contains("citizen") || mob.getClass().getName().toLowerCase(Locale.ROOT).contains("citizen");
    }

    /**
     * Reads the citizen's intended destination from its navigator, trying a named field, then a
     * named getter, then the vanilla target position. At each step a null result or BlockPos.ZERO
     * counts as unset and the next source is tried; lookups are cached per navigator class.
     */
    @Nullable
    private static BlockPos readMineColoniesDestination(Mob mob) {
        Object navigation = mob.getNavigation();
        Optional<Field> field = DESTINATION_FIELDS.computeIfAbsent(
                navigation.getClass(), ElevatorTravelManager::findDestinationField);
        if (field.isPresent()) {
            try {
                BlockPos pos = unwrapBlockPos(field.get().get(navigation));
                if (pos != null && !pos.equals(BlockPos.ZERO)) {
                    return pos;
                }
            } catch (IllegalAccessException exception) {
                LOGGER.debug("Colony Lifts could not read MineColonies destination field", exception);
            }
        }

        Optional<Method> getter = DESTINATION_GETTERS.computeIfAbsent(
                navigation.getClass(), ElevatorTravelManager::findDestinationGetter);
        if (getter.isPresent()) {
            try {
                BlockPos pos = unwrapBlockPos(getter.get().invoke(navigation));
                if (pos != null && !pos.equals(BlockPos.ZERO)) {
                    return pos;
                }
            } catch (ReflectiveOperationException exception) {
                LOGGER.debug("Colony Lifts could not invoke MineColonies destination getter", exception);
            }
        }

        BlockPos currentTarget = mob.getNavigation().getTargetPos();
        return currentTarget == null || currentTarget.equals(BlockPos.ZERO)
                ? null
                : currentTarget.immutable();
    }

    /**
     * Accepts a BlockPos or an Optional holding one and returns its immutable form; anything else
     * gives null.
     */
    @Nullable
    private static BlockPos unwrapBlockPos(@Nullable Object value) {
        if (value instanceof BlockPos pos) {
            return pos.immutable();
        }
        if (value instanceof Optional<?> optional
                && optional.orElse(null) instanceof BlockPos pos) {
            return pos.immutable();
        }
        return null;
    }

    /**
     * For each name in order, walks from the navigator class up its superclasses and returns the
     * first declared field found, made accessible. A RuntimeException while making it accessible
     * abandons that name and moves on to the next.
     */
    private static Optional<Field> findDestinationField(Class<?> navigationClass) {
        for (String name : DESTINATION_FIELD_NAMES) {
            Class<?> current = navigationClass;
            while (current != null) {
                try {
                    Field field = current.getDeclaredField(name);
                    field.setAccessible(true);
                    return Optional.of(field);
                } catch (NoSuchFieldException ignored) {
                    current = current.getSuperclass();
                } catch (RuntimeException exception) {
                    break;
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Same search as findDestinationField, for zero-argument methods named in
     * DESTINATION_GETTER_NAMES.
     */
    private static Optional<Method> findDestinationGetter(Class<?> navigationClass) {
        for (String name : DESTINATION_GETTER_NAMES) {
            Class<?> current = navigationClass;
            while (current != null) {
                try {
                    Method method = current.getDeclaredMethod(name);
                    method.setAccessible(true);
                    return Optional.of(method);
                } catch (NoSuchMethodException ignored) {
                    current = current.getSuperclass();
                } catch (RuntimeException exception) {
                    break;
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Delays the citizen's AI for 40 ticks, through the citizen state machine when available and
     * otherwise through the job's worker AI; returns whether either worked. tickSession calls this
     * every tick, so the delay is kept topped up.
     */
    private static boolean suspendMineColoniesAI(Mob mob) {
        if (setCitizenStateMachineDelay(mob, 40)) {
            return true;
        }
        return setWorkerAiDelay(mob, 40);
    }

    /**
     * Sets the same delay back to 0 by whichever path succeeds first.
     */
    private static void resumeMineColoniesAI(Mob mob) {
        if (setCitizenStateMachineDelay(mob, 0)) {
            return;
        }
        setWorkerAiDelay(mob, 0);
    }

    /**
     * Calls getCitizenAI on the mob and setCurrentDelay(int) on the result; a missing method, null
     * result or thrown exception yields false so the caller can try the worker path.
     */
    private static boolean setCitizenStateMachineDelay(Mob mob, int ticks) {
        Optional<Method> getter = CITIZEN_AI_GETTERS.computeIfAbsent(
                mob.getClass(), type -> findPublicMethod(type, "getCitizenAI"));
        if (getter.isEmpty()) {
            return false;
        }
        try {
            Object stateMachine = getter.get().invoke(mob);
            if (stateMachine == null) {
                return false;
            }
            Optional<Method> setter = AI_DELAY_SETTERS.computeIfAbsent(
                    stateMachine.getClass(), type -> findPublicMethod(type, "setCurrentDelay", int.class));
            if (setter.isEmpty()) {
                return false;
            }
            setter.get().invoke(stateMachine, ticks);
            return true;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return false;
        }
    }

    /** Fallback path for MineColonies worker tasks that do not expose the citizen state machine. */
    private static boolean setWorkerAiDelay(Mob mob, int ticks) {
        try {
            // Follows getCitizenData, getJob, getWorkerAI and setDelay(int) in turn, each looked
            // up per runtime class; a null at any step, such as a citizen without a job, yields
            // false.
            Optional<Method> citizenDataGetter = CITIZEN_DATA_GETTERS.computeIfAbsent(
                    mob.getClass(), type -> findPublicMethod(type, "getCitizenData"));
            if (citizenDataGetter.isEmpty()) {
                return false;
            }
            Object citizenData = citizenDataGetter.get().invoke(mob);
            if (citizenData == null) {
                return false;
            }
            Optional<Method> jobGetter = JOB_GETTERS.computeIfAbsent(
                    citizenData.getClass(), type -> findPublicMethod(type, "getJob"));
            if (jobGetter.isEmpty()) {
                return false;
            }
            Object job = jobGetter.get().invoke(citizenData);
            if (job == null) {
                return false;
            }
            Optional<Method> workerAiGetter = WORKER_AI_GETTERS.computeIfAbsent(
                    job.getClass(), type -> findPublicMethod(type, "getWorkerAI"));
            if (workerAiGetter.isEmpty()) {
                return false;
            }
            Object workerAi = workerAiGetter.get().invoke(job);
            if (workerAi == null) {
                return false;
            }
            Optional<Method> delaySetter = WORKER_DELAY_SETTERS.computeIfAbsent(
                    workerAi.getClass(), type -> findPublicMethod(type, "setDelay", int.class));
            if (delaySetter.isEmpty()) {
                return false;
            }
            delaySetter.get().invoke(workerAi, ticks);
            return true;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return false;
        }
    }

    /**
     * Public methods only, inherited ones included; setAccessible is still applied, and any
     * failure becomes an empty result that callers cache.
     */
    private static Optional<Method> findPublicMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        try {
            Method method = type.getMethod(name, parameterTypes);
            method.setAccessible(true);
            return Optional.of(method);
        } catch (NoSuchMethodException | RuntimeException exception) {
            return Optional.empty();
        }
    }

    /**
     * Calls setPauseTicks(int) on the navigator when its class has it; returns false otherwise.
     */
    private static boolean pauseMineColoniesNavigator(Mob mob, int ticks) {
        Object navigation = mob.getNavigation();
        Optional<Method> setter = NAVIGATOR_PAUSE_SETTERS.computeIfAbsent(
                navigation.getClass(), type -> findPublicMethod(type, "setPauseTicks", int.class));
        if (setter.isEmpty()) {
            return false;
        }
        try {
            setter.get().invoke(navigation, ticks);
            return true;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return false;
        }
    }

    /**
     * Clears any navigator pause and the current path, then requests a path to the block's
     * horizontal centre at its Y. Callers that want the navigator held afterwards pause it after
     * this call.
     */
    private static void issueControlledMove(Mob mob, BlockPos destination, double speed) {
        pauseMineColoniesNavigator(mob, 0);
        PathNavigation navigation = mob.getNavigation();
        navigation.stop();
        navigation.moveTo(destination.getX() + 0.5, destination.getY(), destination.getZ() + 0.5, speed);
    }

    /**
     * True when the block below the citizen's feet has an empty collision shape.
     */
    private static boolean isUnsafeNear(ServerLevel level, Mob mob) {
        BlockPos below = mob.blockPosition().below();
        return level.getBlockState(below).getCollisionShape(level, below).isEmpty();
    }

    private static double lerp(double start, double end, double t) {
        return start + (end - start) * t;
    }

    /**
     * Places the citizen at the block's horizontal centre and clears velocity and fall distance,
     * so the teleport carries no momentum or earlier fall distance.
     */
    private static void teleportToBlock(Mob mob, BlockPos pos) {
        mob.teleportTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        mob.setDeltaMovement(Vec3.ZERO);
        mob.fallDistance = 0f;
    }

    /**
     * Compares the level's dimension id, as a string, with the one stored in the elevator key.
     */
    private static boolean sameDimension(ServerLevel level, ElevatorNetwork.ElevatorKey key) {
        return level.dimension().location().toString().equals(key.dimension());
    }

    /**
     * Restores the gravity flag saved when the session started; fall distance is zeroed so leaving
     * the cabin does not count as a fall.
     */
    private static void restoreCitizenPhysics(Mob mob, TravelSession session) {
        mob.setNoGravity(session.originalNoGravity);
        mob.fallDistance = 0f;
    }

    /**
     * Ends a session for good. Cleanup runs before the session leaves SESSIONS, since it reads the
     * session's queue, leader and leg; the persistent tag is removed last so recovery does not
     * restart the journey.
     */
    private static void finish(Mob mob, TravelSession session) {
        cleanupQueueAndRide(session, mob.getUUID());
        restoreCitizenPhysics(mob, session);
        pauseMineColoniesNavigator(mob, 0);
        resumeMineColoniesAI(mob);
        SESSIONS.remove(mob.getUUID());
        clearPersistentJourney(mob);
    }

    /**
     * USE_CONTROLS and RIDE are reached only by a group leader, RIDE_FOLLOWER only by the others.
     */
    private enum Stage {
        WALK_TO_ENTRY,
        QUEUE,
        WAIT_FOR_ELEVATOR,
        USE_CONTROLS,
        RIDE,
        RIDE_FOLLOWER
    }

    private static final class TravelSession {
        /**
         * Replaced on replan or when an alternate entry lobby is chosen.
         */
        private ElevatorNetwork.Route route;
        private final BlockPos finalDestination;
        private final boolean originalNoGravity;
        /**
         * Elevators left out of every later route search for this journey; grows with each replan.
         */
        private final Set<ElevatorNetwork.ElevatorKey> excludedElevators = new HashSet<>();
        /**
         * Entry lobbies that timed out on the current leg; cleared when the leg completes or the
         * journey replans.
         */
        private final Set<BlockPos> rejectedEntryLobbies = new HashSet<>();
        private Stage stage = Stage.WALK_TO_ENTRY;
        private int legIndex;
        /**
         * stageTicks resets on each stage change, while totalTicks never resets.
         */
        private int stageTicks;
        private int totalTicks;
        private int replans;
        private int callAttempts;
        private QueueKey queueKey;
        private UUID groupLeader;
        private UUID elevatorEntityId;
        private BlockPos controlLocalPos;
        /**
         * Offsets from the elevator entity's position: elevatorOffset is where the citizen is held
         * this tick, approachStartOffset its own ride spot, pressOffset the spot beside the
         * controls.
         */
        private double elevatorOffsetX;
        private double elevatorOffsetY;
        private double elevatorOffsetZ;
        private double approachStartOffsetX;
        private double approachStartOffsetY;
        private double approachStartOffsetZ;
        private double pressOffsetX;
        private double pressOffsetY;
        private double pressOffsetZ;
        private boolean hasPressTarget;
        /**
         * Emergency contact and lobby chosen mid-ride when the leg broke, and whether the leader
         * has already called the cabin there.
         */
        private BlockPos emergencyContact;
        private BlockPos emergencyLobby;
        private boolean emergencyCommandSent;

        private TravelSession(ElevatorNetwork.Route route, BlockPos finalDestination,
                boolean originalNoGravity, int replans, Collection<ElevatorNetwork.ElevatorKey> excluded) {
            this.route = route;
            this.finalDestination = finalDestination.immutable();
            this.originalNoGravity = originalNoGravity;
            this.replans = replans;
            this.excludedElevators.addAll(excluded);
        }

        /**
         * Throws if legIndex is past the last leg; callers that can reach that state check the
         * index first.
         */
        private ElevatorNetwork.RouteLeg currentLeg() {
            return route.legs().get(legIndex);
        }

        /**
         * Resetting stageTicks here is what starts each stage's timeouts and retry schedules.
         */
        private void setStage(Stage stage) {
            this.stage = stage;
            this.stageTicks = 0;
        }

        /**
         * Clears everything tied to one boarding; stage, legIndex and every counter but
         * callAttempts are kept.
         */
        private void clearRideState() {
            queueKey = null;
            groupLeader = null;
            elevatorEntityId = null;
            controlLocalPos = null;
            elevatorOffsetX = 0;
            elevatorOffsetY = 0;
            elevatorOffsetZ = 0;
            approachStartOffsetX = 0;
            approachStartOffsetY = 0;
            approachStartOffsetZ = 0;
            pressOffsetX = 0;
            pressOffsetY = 0;
            pressOffsetZ = 0;
            hasPressTarget = false;
            emergencyContact = null;
            emergencyLobby = null;
            emergencyCommandSent = false;
            callAttempts = 0;
        }
    }

    /**
     * Map key for QUEUES; queueLoad matches only its elevator part, summing every entry contact's
     * line.
     */
    private record QueueKey(ElevatorNetwork.ElevatorKey elevator, BlockPos entryContact) {}

    private record ElevatorControl(BlockPos localPos, BlockState state) {}

    /**
     * localFeet is in contraption coordinates and stays valid while the cabin moves; global is the
     * world position at the moment it was computed.
     */
    private record BoardSpot(BlockPos localFeet, Vec3 global) {}

    /**
     * score is the squared horizontal distance from the average centre of all safe spots.
     */
    private record ScoredBoardSpot(BoardSpot spot, double score) {}

    private record EmergencyTarget(BlockPos contact, BlockPos lobby) {}
}
