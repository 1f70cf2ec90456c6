/*
 * Response to "uploadArticleComment"; it adds no fields and only sets its interface name.
 */
package unnamed;

public class ArticleCommentResponse extends BaseResponse {

	public ArticleCommentResponse() {
		setInterfaceName("uploadArticleComment");
	}
}
