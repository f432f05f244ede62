package com.brinovio.eapilpanorama.dao;

/**
 * 绑定邮箱时的验证码确认请求 (与 VertifyCodeDao 相同)
 */
public class VertifyCurrentEmailDao extends VertifyCodeDao {
}
