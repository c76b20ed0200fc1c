/*
 * Keeps two caches for one reading pass. The first is a two-level table where any object keys a
 * string-keyed map of values. The second maps an atom to the SgroupInfo of the superatom group it
 * belongs to. Every method skips null keys or values instead of storing them, which matters
 * because Hashtable rejects nulls.
 */
package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.MolAtom;

import java.util.Hashtable;
import java.util.Map;

/**
 * 缓存管理器
 */
public class ObjectManager {
	private Hashtable<MolAtom, SgroupInfo>					atomSupMap			= new Hashtable<MolAtom, SgroupInfo>();
	private Hashtable<Object, Map<String, Object>>			cacheTempValueMap	= new Hashtable<Object, Map<String, Object>>();

	/**
	 * The inner map is created with the first value for an outer key; a repeated inner key
	 * overwrites its value.
	 */
	public void addKeyAndValue(Object outsideKey, String insideKey, Object insideValue) {
		// 如果外部Key或者内部Key或者内部value为null，直接返回
		if (outsideKey == null || insideKey == null || insideValue == null) {
			return;
		}
		Map<String, Object> insideMap = null;
		// 如果包含外部key，说明已经有了此外部key，只需更新其内部map值
		if (cacheTempValueMap.containsKey(outsideKey)) {
			insideMap = cacheTempValueMap.get(outsideKey);
			insideMap.put(insideKey, insideValue);
		} else {
			insideMap = new Hashtable<String, Object>();
			insideMap.put(insideKey, insideValue);
			cacheTempValueMap.put(outsideKey, insideMap);
		}
	}

	/**
	 * Returns null both for a missing entry and for null keys, so callers cannot tell the two
	 * apart.
	 */
	public Object getValueByKey(Object outsideKey, String insideKey) {
		Object insideValue = null;
		// 如果外部Key或者内部Key为null，直接返回
		if (outsideKey == null || insideKey == null) {
			return insideValue;
		}
		Map<String, Object> insideMap = null;
		// 如果包含外部key，从其内部map取值
		if (cacheTempValueMap.containsKey(outsideKey)) {
			insideMap = cacheTempValueMap.get(outsideKey);
			if (insideMap.containsKey(insideKey)) {
				insideValue = insideMap.get(insideKey);
			}
		}
		return insideValue;
	}

	public void removeValueByOutsideKeyAndInsideKey(Object outsideKey, Object insideKey) {
		// 如果外部Key或者内部Key为null，直接返回
		if (outsideKey == null || insideKey == null) {
			return;
		}
		Map<String, Object> insideMap = null;
		// 如果包含外部key，从其内部map删除该值
		if (cacheTempValueMap.containsKey(outsideKey)) {
			insideMap = cacheTempValueMap.get(outsideKey);
			// The inner map stays in the table even when it becomes empty.
			insideMap.remove(insideKey);
		}
	}

	/**
	 * 创建SKC的mol原子和此原子所在的超级原子组的关系
	 * @param molAtom
	 * @param sgroupInfo
	 */
	public void createRelationOfMolAtomAndSupSgroup(MolAtom molAtom, SgroupInfo sgroupInfo) {
		if (molAtom != null && sgroupInfo != null) {
			// An atom holds one group; a later call for the same atom replaces the earlier one.
			atomSupMap.put(molAtom, sgroupInfo);
		}
	}

	/**
	 * 通过SKC的mol原子获取到，该原子所在的超级原子组
	 * @param molAtom
	 * @return
	 */
	public SgroupInfo getSupSgroupByMolAtom(MolAtom molAtom) {
		SgroupInfo sgroupInfo = null;
		if (molAtom != null && atomSupMap.containsKey(molAtom)) {
			sgroupInfo = atomSupMap.get(molAtom);
		}
		return sgroupInfo;
	}

}
