/*
 * Plans a mob trip that rides at least one elevator, using a cost graph whose nodes are contacts
 * of loaded, active, enabled elevator columns, each paired with a standable lobby spot. findRoute
 * collects the nodes and looks up cabin heights. It seeds walk costs from the origin, relaxes ride
 * edges inside one column and walk edges between nearby lobbies, then rebuilds only the ride legs
 * from the predecessor chain. shouldPreferElevator weighs the found route against the mob's
 * current navigation path, and isLegValid rechecks a stored leg against the live world before use.
 * The lobby search, the standing check and the distance helpers serve these paths and
 * nearestSafeLobby.
 */
package dev.zenvetia;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.elevator.ElevatorColumn;
import com.simibubi.create.content.contraptions.elevator.ElevatorContactBlock;
import com.simibubi.create.content.contraptions.elevator.ElevatorContraption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Builds a small Dijkstra graph from loaded active Create Elevator contacts.
 */
final class ElevatorNetwork {
    /**
     * Lobby candidates lie on square rings of Chebyshev radius 1 to 12 around the contact, in
     * layers from 4 below to 4 above it.
     */
    private static final int MAX_LOBBY_SCAN_RADIUS = 12;
    private static final int MAX_LOBBY_SCAN_Y = 4;
    /**
     * Walk legs link only points whose Y differs by at most 8; walkCost also charges 8 per block
     * of Y difference.
     */
    private static final int MAX_WALK_VERTICAL = 8;
    /**
     * Straight-line limit for the first walk (origin to lobby) and the last walk (lobby to
     * destination).
     */
    private static final double MAX_WALK_LEG = 512.0D;
    /**
     * Straight-line limit for a transfer walk between lobbies of different columns.
     */
    private static final double MAX_TRANSFER_WALK = 192.0D;
    /**
     * Ride edge cost is this overhead, plus 0.2 per block travelled, plus 8 per queued user, plus
     * the arrival penalty; a 20-block ride with 1 queued and the cabin already at the boarding
     * contact costs 30 + 4 + 8 + 0 = 42.
     */
    private static final double ELEVATOR_BOARDING_OVERHEAD = 30.0D;
    private static final double ELEVATOR_VERTICAL_COST = 0.20D;
    private static final double QUEUE_PENALTY = 8.0D;
    private static final double MISSING_CABIN_PENALTY = 35.0D;

    private ElevatorNetwork() {
    }

    /**
     * Columns in excluded or disabled in ElevatorUsageData are left out, and queueLoad gives each
     * column's queue count. The route is null when there is none, and the diagnostic always says
     * why.
     */
    static RouteSearch findRoute(ServerLevel level, Mob mob, BlockPos origin, BlockPos destination, Set<ElevatorKey> excluded, ToIntFunction<ElevatorKey> queueLoad) {
        Map<ElevatorColumn.ColumnCoords, ElevatorColumn> loaded = ElevatorColumn.LOADED_COLUMNS.get(level);

        if (loaded.isEmpty()) {
            return new RouteSearch(null, "0 loaded Create elevator columns");
        }

        List<ContactNode> nodes = new ArrayList<>();
        int activeColumns = 0;
        int rejectedContacts = 0;

        for (Map.Entry<ElevatorColumn.ColumnCoords, ElevatorColumn> entry : loaded.entrySet()) {
            ElevatorColumn.ColumnCoords coords = entry.getKey();
            ElevatorColumn column = entry.getValue();
            // activeColumns counts every active column, including ones skipped next as excluded or
            // disabled.
            if (column == null || !column.isActive()) {
                continue;
            }
            activeColumns++;

            ElevatorKey key = ElevatorKey.of(level, coords);
            if (excluded.contains(key) || ElevatorUsageData.isDisabled(level, key)) {
                continue;
            }

            // A position that is not a contact block, or that has no standable lobby, counts as
            // rejected and adds no node.
            for (BlockPos contact : column.getContacts()) {
                BlockState state = level.getBlockState(contact);
                if (!(state.getBlock() instanceof ElevatorContactBlock)) {
                    rejectedContacts++;
                    continue;
                }
                BlockPos lobby = findSafeLobbyPosition(level, contact);
                if (lobby == null) {
                    rejectedContacts++;
                    continue;
                }
                nodes.add(new ContactNode(key, coords, contact.immutable(), lobby.immutable()));
            }
        }

        // Any ride needs two contacts, so fewer than two nodes cannot give a route.
        if (nodes.size() < 2) {
            return new RouteSearch(null, activeColumns + " active columns, only " + nodes.size() + " usable contacts (" + rejectedContacts + " rejected)");
        }

        // Cabin heights are looked up once per column before the search, not once per edge.
        Map<ElevatorKey, Double> cabinContactY = findCabinContactYs(level, nodes);
        int n = nodes.size();
        // dist holds the best known cost per node, prev holds the predecessor and edge type, and
        // settled marks nodes whose cost is final.
        double[] dist = new double[n];
        Prev[] prev = new Prev[n];
        boolean[] settled = new boolean[n];
        Arrays.fill(dist, Double.POSITIVE_INFINITY);
        PriorityQueue<State> queue = new PriorityQueue<>(Comparator.comparingDouble(State::cost));

        // Seeds every node whose lobby is within 8 Y and 512 blocks of the origin; origin (0,64,0)
        // to lobby (30,68,40) costs 50 + 4 * 8 = 82.
        for (int i = 0; i < n; i++) {
            ContactNode node = nodes.get(i);
            if (!walkCompatible(origin, node.lobby()) || distance(origin, node.lobby()) > MAX_WALK_LEG) {
                continue;
            }
            double initial = walkCost(origin, node.lobby());
            dist[i] = initial;
            queue.add(new State(i, initial));
        }

        int bestEnd = -1;
        double bestEndCost = Double.POSITIVE_INFINITY;

        while (!queue.isEmpty()) {
            State state = queue.poll();
            int currentIndex = state.index();

            // Improved nodes are pushed again rather than updated, so an entry whose cost no
            // longer matches dist is stale and is dropped.
            if (settled[currentIndex] || state.cost() != dist[currentIndex]) {
                continue;
            }

            settled[currentIndex] = true;
            ContactNode current = nodes.get(currentIndex);

            // Each settled node is tried as the exit: its cost plus the final walk to the
            // destination competes for the best end.
            if (walkCompatible(current.lobby(), destination)) {
                double finishDistance = distance(current.lobby(), destination);
                if (finishDistance <= MAX_WALK_LEG) {
                    double candidate = dist[currentIndex] + walkCost(current.lobby(), destination);
                    if (candidate < bestEndCost) {
                        bestEndCost = candidate;
                        bestEnd = currentIndex;
                    }
                }
            }

            // With non-negative edge costs, nothing reached from a node already dearer than the
            // best complete route can beat it.
            if (dist[currentIndex] > bestEndCost) {
                continue;
            }

            // Edges are built on the fly against every other node, so each settle costs one pass
            // over all nodes.
            for (int nextIndex = 0; nextIndex < n; nextIndex++) {
                if (nextIndex == currentIndex) {
                    continue;
                }

                ContactNode next = nodes.get(nextIndex);
                EdgeType edgeType;
                double edgeCost;

                // Two contacts of the same column form a ride edge, but only when they are at
                // least 3 blocks apart vertically.
                if (current.key().equals(next.key())) {
                    int vertical = Math.abs(next.contact().getY() - current.contact().getY());
                    if (vertical < 3) {
                        continue;
                    }

                    edgeType = EdgeType.ELEVATOR;
                    // The arrival penalty charges 0.35 per block between the cabin's contact
                    // height and the boarding contact, or a flat 35 when no cabin was found; a
                    // cabin at 80 with boarding at 64 adds 5.6.
                    double cabinY = cabinContactY.getOrDefault(current.key(), Double.NaN);
                    double arrivalPenalty = Double.isNaN(cabinY)
                            ? MISSING_CABIN_PENALTY
                            : Math.abs(cabinY - current.contact().getY()) * 0.35D;
                    // A 40-block ride with 2 queued and the cabin 10 blocks away costs 30 + 8 + 16
                    // + 3.5 = 57.5.
                    edgeCost = ELEVATOR_BOARDING_OVERHEAD
                            + vertical * ELEVATOR_VERTICAL_COST
                            + queueLoad.applyAsInt(current.key()) * QUEUE_PENALTY
                            + arrivalPenalty;
                } else {
                    // Contacts of different columns are linked only by a walk between their
                    // lobbies, limited to 8 Y and 192 blocks.
                    if (!walkCompatible(current.lobby(), next.lobby())) {
                        continue;
                    }
                    double transferDistance = distance(current.lobby(), next.lobby());
                    if (transferDistance > MAX_TRANSFER_WALK) {
                        continue;
                    }
                    edgeType = EdgeType.WALK;
                    edgeCost = walkCost(current.lobby(), next.lobby());
                }

                double candidate = dist[currentIndex] + edgeCost;
                // Only a strict improvement replaces the stored path, so on a tie the first path
                // found stays.
                if (candidate >= dist[nextIndex]) {
                    continue;
                }

                dist[nextIndex] = candidate;
                prev[nextIndex] = new Prev(currentIndex, edgeType);
                queue.add(new State(nextIndex, candidate));
            }
        }

        // No settled node had a finishing walk within the limits.
        if (bestEnd < 0) {
            return new RouteSearch(null, activeColumns + " active columns, " + nodes.size() + " usable contacts, but no connected contact route from " + origin + " to " + destination);
        }

        List<RouteLeg> legsReversed = new ArrayList<>();
        // Follows prev back from the exit until it reaches a node with no predecessor. Only ride
        // edges become legs, and the walks between them are implied by the lobbies.
        for (int cursor = bestEnd; prev[cursor] != null; ) {
            Prev step = prev[cursor];
            if (step.type() == EdgeType.ELEVATOR) {
                ContactNode from = nodes.get(step.previousIndex());
                ContactNode to = nodes.get(cursor);
                // Ride edges join contacts of one column only, so the from-node's key and coords
                // also describe the destination contact.
                legsReversed.add(new RouteLeg(from.key(), from.coords(), from.contact(), to.contact(), from.lobby(), to.lobby()));
            }
            cursor = step.previousIndex();
        }

        Collections.reverse(legsReversed);
        // The cheapest exit was reached by walking alone, which gives no elevator trip.
        if (legsReversed.isEmpty()) {
            return new RouteSearch(null, "Create contacts were reachable, but the cheapest route used no elevator edge");
        }

        // A straight walk estimate that ignores the 8-block Y limit, kept for the diagnostic and
        // the Route.
        double walkingEstimate = walkCost(origin, destination);
        // The route cost includes the walks at both ends, as accumulated in dist.
        Route route = new Route(List.copyOf(legsReversed), bestEndCost, walkingEstimate);
        return new RouteSearch(route, activeColumns + " active columns, " + nodes.size() + " usable contacts, " + legsReversed.size() + " elevator leg(s), route cost " + round(bestEndCost) + " vs walk estimate " + round(walkingEstimate));
    }

    /**
     * Prefers the elevator when its cost plus a margin of 5 is below the length of the mob's
     * current path, for example 60 + 5 < 70. When no usable path is measured, it prefers the
     * elevator.
     */
    static boolean shouldPreferElevator(ServerLevel level, Mob mob, BlockPos origin, BlockPos destination, Route route) {
        double realWalkingCost = supportedWalkingPathCost(level, mob, origin, destination);
        if (Double.isFinite(realWalkingCost)) {
            return route.cost() + 5.0D < realWalkingCost;
        }
        return true;
    }

    /**
     * Sums the 3D lengths from the origin's block center through each remaining path node. It
     * gives infinity when there is no path, the path is done, the target is over 4 blocks from the
     * destination, no nodes remain, or fewer than 2 nodes were checked.
     */
    private static double supportedWalkingPathCost(ServerLevel level, Mob mob, BlockPos origin, BlockPos destination) {
        Path path = mob.getNavigation().getPath();
        BlockPos navigationTarget = mob.getNavigation().getTargetPos();
        if (path == null || path.isDone() || navigationTarget == null || distance(navigationTarget, destination) > 4.0D) {
            return Double.POSITIVE_INFINITY;
        }

        int start = path.getNextNodeIndex();
        int end = path.getNodeCount();
        if (end <= start) {
            return Double.POSITIVE_INFINITY;
        }

        double cost = 0.0D;
        double previousX = origin.getX() + 0.5D;
        double previousY = origin.getY();
        double previousZ = origin.getZ() + 0.5D;
        int checked = 0;

        for (int i = start; i < end; i++) {
            Node pathNode = path.getNode(i);
            BlockPos below = new BlockPos(pathNode.x, pathNode.y - 1, pathNode.z);
            checked++;
            // One node over a block with no collision shape rejects the whole path.
            if (level.getBlockState(below).getCollisionShape(level, below).isEmpty()) {
                return Double.POSITIVE_INFINITY;
            }

            double dx = (pathNode.x + 0.5D) - previousX;
            double dy = pathNode.y - previousY;
            double dz = (pathNode.z + 0.5D) - previousZ;
            cost += Math.sqrt(dx * dx + dy * dy + dz * dz);
            previousX = pathNode.x + 0.5D;
            previousY = pathNode.y;
            previousZ = pathNode.z + 0.5D;
        }

        return checked >= 2 ? cost : Double.POSITIVE_INFINITY;
    }

    /**
     * Rechecks a stored leg: column not disabled, still present and active, both contacts still in
     * it and still contact blocks, and both saved lobbies still standable. The lobbies are
     * checked, not searched again.
     */
    static boolean isLegValid(ServerLevel level, RouteLeg leg) {
        if (ElevatorUsageData.isDisabled(level, leg.key())) {
            return false;
        }

        ElevatorColumn column = ElevatorColumn.get(level, leg.coords());
        if (column == null || !column.isActive()) return false;
        if (!column.getContacts().contains(leg.entryContact()) || !column.getContacts().contains(leg.destinationContact())) {
            return false;
        }
        return level.getBlockState(leg.entryContact()).getBlock() instanceof ElevatorContactBlock
                && level.getBlockState(leg.destinationContact()).getBlock() instanceof ElevatorContactBlock
                && canStand(level, leg.entryLobby())
                && canStand(level, leg.destinationLobby());
    }

    @Nullable
    static BlockPos findSafeLobbyPosition(ServerLevel level, BlockPos contact) {
        BlockState state = level.getBlockState(contact);
        if (!(state.getBlock() instanceof ElevatorContactBlock)) return null;

        Direction shaft = state.getValue(ElevatorContactBlock.FACING);
        BlockPos preferred = contact.relative(shaft.getOpposite(), 2);
        List<BlockPos> positions = findSafeLobbyPositions(level, contact, preferred, 1);
        return positions.isEmpty() ? null : positions.getFirst();
    }

    /**
     * Scans the lobby rings at the contact's side and scores each standable cell. The score is its
     * squared distance to reference, plus 0.75 times its squared horizontal offset from the
     * contact, plus 3 per block of Y off reference. Up to limit positions come back, with at least
     * one when any exists.
     */
    static List<BlockPos> findSafeLobbyPositions(ServerLevel level, BlockPos contact, BlockPos reference, int limit) {
        BlockState state = level.getBlockState(contact);
        if (!(state.getBlock() instanceof ElevatorContactBlock)) return List.of();

        Direction shaft = state.getValue(ElevatorContactBlock.FACING);
        List<ScoredPos> candidates = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();

        for (int dy = -MAX_LOBBY_SCAN_Y; dy <= MAX_LOBBY_SCAN_Y; dy++) {
            for (int radius = 1; radius <= MAX_LOBBY_SCAN_RADIUS; radius++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        // Keeps only cells exactly on the current ring, so each radius adds just
                        // its border.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                        int shaftDot = dx * shaft.getStepX() + dz * shaft.getStepZ();
                        // Cells offset toward FACING are skipped, leaving the contact's plane and
                        // the opposite side. With FACING east and reference (-2,64,0), cell
                        // (-1,64,0) scores 1 + 0.75 = 1.75 and beats (-2,64,0) at 0 + 3 = 3.
                        if (shaftDot > 0) continue;

                        BlockPos candidate = contact.offset(dx, dy, dz).immutable();
                        if (!seen.add(candidate) || !canStand(level, candidate)) continue;

                        double score = distanceSq(candidate, reference)
                                + ((dx * dx) + (dz * dz)) * 0.75D
                                + Math.abs(candidate.getY() - reference.getY()) * 3.0D;
                        candidates.add(new ScoredPos(candidate, score));
                    }
                }
            }
        }

        candidates.sort(Comparator.comparingDouble(ScoredPos::score));
        List<BlockPos> result = new ArrayList<>();
        for (ScoredPos candidate : candidates) {
            // Block positions are whole numbers, so a squared horizontal distance under 0.80 means
            // the same X and Z; this keeps at most one result per column, the best-scored one.
            boolean tooClose = result.stream().anyMatch(existing -> horizontalDistanceSq(existing, candidate.pos()) < 0.80D);
            if (tooClose) continue;
            result.add(candidate.pos());
            if (result.size() >= Math.max(1, limit)) break;
        }
        return List.copyOf(result);
    }

    /**
     * Standable means the feet and head cells have no collision and the block below has a sturdy
     * top face.
     */
    static boolean canStand(ServerLevel level, BlockPos feet) {
        BlockState feetState = level.getBlockState(feet);
        BlockState headState = level.getBlockState(feet.above());
        BlockPos below = feet.below();
        BlockState belowState = level.getBlockState(below);

        return feetState.getCollisionShape(level, feet).isEmpty()
                && headState.getCollisionShape(level, feet.above()).isEmpty()
                && belowState.isFaceSturdy(level, below, Direction.UP);
    }

    @Nullable
    static BlockPos nearestSafeLobby(ServerLevel level, BlockPos around, double maxDistance) {
        BlockPos best = null;
        double bestDistance = maxDistance * maxDistance;

        for (Map.Entry<ElevatorColumn.ColumnCoords, ElevatorColumn> entry : ElevatorColumn.LOADED_COLUMNS.get(level).entrySet()) {
            ElevatorColumn column = entry.getValue();
            if (column == null || !column.isActive()) continue;
            ElevatorKey key = ElevatorKey.of(level, entry.getKey());
            if (ElevatorUsageData.isDisabled(level, key)) {
                continue;
            }
            for (BlockPos contact : column.getContacts()) {
                BlockPos lobby = findSafeLobbyPosition(level, contact);
                if (lobby == null) continue;
                double d = distanceSq(around, lobby);
                if (d < bestDistance) {
                    bestDistance = d;
                    best = lobby;
                }
            }
        }
        return best;
    }

    /**
     * For each distinct column among the nodes, it searches contraption entities in a full-height
     * box reaching 48 blocks out from the column's X/Z. The first elevator contraption on that
     * column gives entity Y plus the contact offset. Columns with no cabin found are absent, which
     * findRoute reads as NaN.
     */
    private static Map<ElevatorKey, Double> findCabinContactYs(ServerLevel level, List<ContactNode> nodes) {
        Map<ElevatorKey, Double> result = new HashMap<>();
        Map<ElevatorKey, ElevatorColumn.ColumnCoords> keys = new HashMap<>();
        for (ContactNode node : nodes) {
            keys.putIfAbsent(node.key(), node.coords());
        }

        for (Map.Entry<ElevatorKey, ElevatorColumn.ColumnCoords> entry : keys.entrySet()) {
            ElevatorColumn.ColumnCoords coords = entry.getValue();
            AABB search = new AABB(
                    coords.x() - 48, level.getMinBuildHeight(), coords.z() - 48,
                    coords.x() + 48, level.getMaxBuildHeight(), coords.z() + 48);
            for (AbstractContraptionEntity entity : level.getEntitiesOfClass(AbstractContraptionEntity.class, search)) {
                if (entity.getContraption() instanceof ElevatorContraption elevator
                        && coords.equals(elevator.getGlobalColumn())) {
                    result.put(entry.getKey(), entity.getY() + elevator.getContactYOffset());
                    break;
                }
            }
        }
        return result;
    }

    private static boolean walkCompatible(BlockPos a, BlockPos b) {
        return Math.abs(a.getY() - b.getY()) <= MAX_WALK_VERTICAL;
    }

    /**
     * Horizontal distance plus 8 per block of height; (0,64,0) to (3,66,4) costs 5 + 16 = 21.
     */
    private static double walkCost(BlockPos a, BlockPos b) {
        return Math.sqrt(horizontalDistanceSq(a, b)) + Math.abs(a.getY() - b.getY()) * 8.0D;
    }

    private static double distance(BlockPos a, BlockPos b) {
        return Math.sqrt(distanceSq(a, b));
    }

    private static double distanceSq(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX();
        double dy = a.getY() - b.getY();
        double dz = a.getZ() - b.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    private static double horizontalDistanceSq(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * Locale.ROOT keeps a dot as the decimal point whatever the server locale is.
     */
    private static String round(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Names a column by dimension id, X, Z and side; findRoute tests equal keys to decide whether
     * two contacts form a ride edge, and ElevatorUsageData stores the disabled set by key.
     */
    record ElevatorKey(String dimension, int x, int z, Direction side) {
        static ElevatorKey of(ServerLevel level, ElevatorColumn.ColumnCoords coords) {
            return new ElevatorKey(level.dimension().location().toString(), coords.x(), coords.z(), coords.side());
        }
    }
    /**
     * One ride: the column to re-resolve, the boarding and leaving contacts, and the lobbies to
     * walk to and from.
     */
    record RouteLeg(ElevatorKey key, ElevatorColumn.ColumnCoords coords, BlockPos entryContact, BlockPos destinationContact, BlockPos entryLobby, BlockPos destinationLobby) {}
    /**
     * cost is the whole searched cost including both end walks; walkEstimate is the straight walk
     * cost from origin to destination.
     */
    record Route(List<RouteLeg> legs, double cost, double walkEstimate) {}
    record RouteSearch(@Nullable Route route, String diagnostic) {}

    private record ContactNode(ElevatorKey key, ElevatorColumn.ColumnCoords coords, BlockPos contact, BlockPos lobby) {}
    private enum EdgeType { WALK, ELEVATOR }
    /**
     * Predecessor index plus the type of edge used to reach the node, read back when legs are
     * rebuilt.
     */
    private record Prev(int previousIndex, EdgeType type) {}
    private record State(int index, double cost) {}
    private record ScoredPos(BlockPos pos, double score) {}
}
