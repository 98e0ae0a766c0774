/*
 * Scores how far each bone of a 21-joint stereo hand pose can be trusted by mixing cues from the
 * 3D pose with cues from each eye's view. Bad sizes, non-finite values or degenerate geometry
 * return the invalid_geometry result at once. The pose cues (curl, parallax, stereo pair) fill
 * allCues first. Each eye then projects its rays onto a view plane and adds its own cues, and a
 * cue seen by both eyes keeps the lower score.
 */
package com.dorvolin.usbrawpoc.hand

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

fun boneEvidence(p: List<V3>, rays: List<List<V3>>, conf: Array<DoubleArray>, origins: List<V3>, good: BooleanArray): BoneEvidence {
// Every early return uses this: all 20 bones score zero in both eyes and carry invalid_geometry.
fun emptyEvidence() = BoneEvidence(DoubleArray(20), Array(2) { DoubleArray(20) }, List(20) { listOf("invalid_geometry") })
    if (p.size != 21 || rays.size != 2 || rays.any { it.size != 21 } || conf.size != 2 || conf.any { it.size != 21 } || origins.size != 2 || good.size != 21 || !p.all { it.finite() } || rays.flatten().any { !it.finite() || it.norm() < 1e-8 } || !origins.all { it.finite() }) return emptyEvidence()
    // The palm normal is the cross product of wrist-to-joint-5 and wrist-to-joint-17, so if those
    // two vectors are parallel the call returns emptyEvidence.
    val u=rays.map{r->r.map{it.unit()}}; val lens=lengths(p); if(lens.any{it<1e-6}) return emptyEvidence(); val rawNormal=(p[5]-p[0]).cross(p[17]-p[0]); if(rawNormal.norm()<1e-6) return emptyEvidence(); val normal=rawNormal.unit(); val dir=HAND_BONES.map{(a,b)->(p[b]-p[a]).unit()}
    // Curl evidence per finger: overall straightness combined with the bend at each inner joint
    val curl=DoubleArray(20){1.0}; for(f in 0..4){val c=f*4; val segs=(1..3).map{p[c+it+1]-p[c+it]}; val straight=(p[c+4]-p[c+1]).norm()/max(segs.sumOf{it.norm()},1e-9); val ps=(0..1).map{ramp(segs[it].unit().dot(segs[it+1].unit()),0.15,0.85)}; val joint=listOf(ps[0],ps.min(),ps[1]); for(s in 0..2) curl[c+s+1]=min(ramp(straight,0.6,0.93),joint[s])}
    // A bone's parallax uses the smaller triangulation angle of its two joints, so one poorly
    // separated joint lowers the whole bone.
    val ang=DoubleArray(21){acos(u[0][it].dot(u[1][it]).coerceIn(-1.0,1.0))}; val parallax=DoubleArray(20){i->val (a,b)=HAND_BONES[i]; ramp(min(ang[a],ang[b]),Math.toRadians(0.5),Math.toRadians(3.0))}; val cleanPair=DoubleArray(20){i->val (a,b)=HAND_BONES[i]; if(good[a]&&good[b])1.0 else 0.0}; val allCues=linkedMapOf("curled_finger" to curl,"low_parallax" to parallax,"stereo_outlier" to cleanPair)
    val perEye=Array(2){DoubleArray(20)}
    for(eye in 0..1){
        val jointDir=HAND_BONES.map{(a,b)->(p[a]+p[b]).times(0.5).minus(origins[eye]).unit()}
        val f=u[eye][0]
        // The wrist ray is the view axis, and the world axis least aligned with it keeps b1 well
        // away from zero length.
        val ref=listOf(V3(1.0,0.0,0.0),V3(0.0,1.0,0.0),V3(0.0,0.0,1.0)).minBy{abs(it.dot(f))}
        val b1=ref.cross(f).unit()
        val b2=f.cross(b1)
        // Every ray must lie within about 84 degrees of the axis, because the projection below
        // divides by dot(f).
        if(u[eye].any{it.dot(f)<=.1}) return emptyEvidence()
        val q=u[eye].map{ P2(it.dot(b1)/it.dot(f), it.dot(b2)/it.dot(f)) }
        // The projected distance from joint 5 to joint 17 normalizes all 2D measures.
        val scale=distance(q[5],q[17]); if(scale<1e-6) return emptyEvidence()
        // The wrist has finger -1, so its list is empty and it scores as infinitely far from other
        // fingers.
        val foreshort=DoubleArray(21){i-> val others=(1..20).filter{finger(it)!=finger(i) && finger(i)>=0}; val d=if(others.isEmpty())null else others.minOf{distance(q[i],q[it])/scale}; ramp(d ?: Double.POSITIVE_INFINITY,.045,.13)}
        // The edge cross product equals edge length times signed distance, so the margin requires
        // a joint to lie 0.015 scale inside every edge, whichever way the polygon winds.
        val palmPoly=listOf(0,5,9,13,17).map{q[it]}
        // A joint lies inside the palm polygon when it is on the same side of every edge, with a margin
        val palmInside=BooleanArray(21){i-> if(i in listOf(0,1,5,9,13,17))false else{val s=(0..4).map{val a=palmPoly[it]; val b=palmPoly[(it+1)%5]; (b.x-a.x)*(q[i].y-a.y)-(b.y-a.y)*(q[i].x-a.x) to .015*scale*distance(a,b)}; s.all{it.first>it.second} || s.all{it.first<-it.second}}}
        // This is the sine of the angle between the bone and the line of sight, so a bone pointing
        // at the eye scores low.
        val foreshortened=DoubleArray(20){ i->
            ramp(sqrt(max(0.0,1-dir[i].dot(jointDir[i]).pow(2))),.25,.75)
        }
        val palmEdge=DoubleArray(20){ i-> ramp(abs(jointDir[i].dot(normal)),.18,.6) }
        val small=DoubleArray(20){ i->val (a,b)=HAND_BONES[i]; ramp(distance(q[a],q[b])/scale,.04,.16)}
        val fingerOverlap=DoubleArray(20){i->val (a,b)=HAND_BONES[i]; min(foreshort[a],foreshort[b])}
        val palmOverlap=DoubleArray(20){i->val (a,b)=HAND_BONES[i]; if(!palmInside[a]&&!palmInside[b])1.0 else 0.0}
        val detectorConfidence=DoubleArray(20){i->val (a,b)=HAND_BONES[i]; val ca=conf[eye][a].takeIf{!it.isInfinite()&&!it.isNaN()}?:0.0; val cb=conf[eye][b].takeIf{!it.isInfinite()&&!it.isNaN()}?:0.0; min(ca,cb).coerceIn(0.0,1.0)}
        val cues=linkedMapOf("foreshortened" to foreshortened,"palm_edge_on" to palmEdge,"small_projection" to small,"finger_overlap" to fingerOverlap,"palm_overlap" to palmOverlap,"low_detector_confidence" to detectorConfidence)
        for(b in 0..19) perEye[eye][b]=cues.values.minOf{it[b]}
        // The first eye adds the per-eye cues to allCues; the second eye keeps the lower of
        // the two scores.
        for((key,value) in cues){val prev=allCues[key]?:DoubleArray(20){1.0}; allCues[key]=DoubleArray(20){min(prev[it],value[it])}}
    }
    val confidence=DoubleArray(20){b->allCues.values.minOf{it[b]}}
    // Keys keep insertion order, and any bone touching a joint that is not good always lists
    // stereo_outlier.
    val reasons=List(20){b->allCues.filter{it.value[b]<.75}.keys.toList()}
    return BoneEvidence(confidence,perEye,reasons)
}
/**
 * Joints 1 to 4 map to 0, 5 to 8 map to 1, and so on up to 17 to 20, which map to 4.
 */
private fun finger(i:Int)=if(i==0)-1 else (i-1)/4
private fun distance(a:P2,b:P2)=hypot(a.x-b.x,a.y-b.y)

/**
 * Per-bone scores in HAND_BONES order: confidence joins every cue, perEye holds each eye's own
 * cues, and reasons names the cues under 0.75.
 */
class BoneEvidence(val confidence: DoubleArray, val perEye: Array<DoubleArray>, val reasons: List<List<String>>)
